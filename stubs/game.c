/*
 * Stand-in for the game's native library, libgame.so; the game and its cocos2d-x engine are not
 * rebuilt here. Each function that the Java side calls prints one line through System.out with
 * its arguments (a byte array by its length): that is how a run or a test sees what the game
 * received. calculateCheckSum returns a value computed from its three arguments.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void say(JNIEnv *env, const char *format, ...)
{
    va_list args;
    va_start(args, format);
    int length = vsnprintf(NULL, 0, format, args);
    va_end(args);
    char *line = malloc(length + 1);
    va_start(args, format);
    vsnprintf(line, length + 1, format, args);
    va_end(args);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
    free(line);
}

/* A copy of the string's text, to be freed; "null" for a null string. */
static char *text(JNIEnv *env, jstring string)
{
    if (string == NULL)
        return strdup("null");
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return copy;
}

JNIEXPORT void JNICALL Java_org_talmezo_ZombieSmasher_KaniFacebook3_actionComplete(JNIEnv *env, jobject self, jint action)
{
    say(env, "actionComplete(%d)", action);
}

JNIEXPORT void JNICALL Java_org_talmezo_ZombieSmasher_KaniFacebook3_actionCompleteWithUserdata(JNIEnv *env, jobject self, jint action, jint score)
{
    say(env, "actionCompleteWithUserdata(%d, %d)", action, score);
}

JNIEXPORT void JNICALL Java_org_talmezo_ZombieSmasher_KaniFacebook3_profilePictureAcquired(JNIEnv *env, jobject self, jstring userId, jbyteArray picture, jint size, jint friend)
{
    char *id = text(env, userId);
    int length = picture == NULL ? -1 : (*env)->GetArrayLength(env, picture);
    say(env, "profilePictureAcquired(%s, %d bytes, %d, %d)", id, length, size, friend);
    free(id);
}

JNIEXPORT void JNICALL Java_org_talmezo_ZombieSmasher_KaniFacebook3_forceHideScoreTable(JNIEnv *env, jobject self)
{
    say(env, "forceHideScoreTable()");
}

JNIEXPORT void JNICALL Java_org_talmezo_ZombieSmasher_KaniFacebook3_scoreDataAcquired(JNIEnv *env, jobject self, jstring scoreData, jint type)
{
    char *data = text(env, scoreData);
    say(env, "scoreDataAcquired(%s, %d)", data, type);
    free(data);
}

JNIEXPORT jstring JNICALL Java_org_talmezo_ZombieSmasher_KaniFacebook3_calculateCheckSum(JNIEnv *env, jobject self, jstring userId, jint score, jint version)
{
    char *id = text(env, userId);
    unsigned int hash = 2166136261u; /* FNV-1a over the id, then the score and the version */
    for (const char *c = id; *c; c++)
        hash = (hash ^ (unsigned char) *c) * 16777619u;
    hash = (hash ^ (unsigned int) score) * 16777619u;
    hash = (hash ^ (unsigned int) version) * 16777619u;
    char checksum[9];
    snprintf(checksum, sizeof checksum, "%08x", hash);
    say(env, "calculateCheckSum(%s, %d, %d) = %s", id, score, version, checksum);
    free(id);
    return (*env)->NewStringUTF(env, checksum);
}

JNIEXPORT void JNICALL Java_org_talmezo_ZombieSmasher_ZombieBillingListener_onPurchaseStateChangeNATIVE(JNIEnv *env, jobject self,
        jint state, jstring itemId, jint quantity, jlong purchaseTime, jstring developerPayload, jstring notificationId)
{
    char *item = text(env, itemId), *payload = text(env, developerPayload), *notification = text(env, notificationId);
    say(env, "onPurchaseStateChangeNATIVE(%d, %s, %d, %lld, %s, %s)", state, item, quantity, (long long) purchaseTime, payload, notification);
    free(item);
    free(payload);
    free(notification);
}
