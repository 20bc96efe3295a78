package org.talmezo.ZombieSmasher;

import android.os.Message;

/**
 * Receives the messages of a WeakHandler on the thread that created the handler.
 */
public interface IMessageHandler {
    void handleMessageFromHandler(Message msg);
}
