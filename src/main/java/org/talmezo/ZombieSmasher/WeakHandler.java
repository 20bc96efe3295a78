/*
 * Forwards messages from an Android Handler to an IMessageHandler that is held only weakly, so the
 * handler never keeps that target reachable.
 */
package org.talmezo.ZombieSmasher;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {
    private final WeakReference<IMessageHandler> mTarget;
    
    public WeakHandler(IMessageHandler target) {
        mTarget = new WeakReference<IMessageHandler>(target);
    }
    
    @Override
    public void handleMessage(Message msg) {
        IMessageHandler target = mTarget.get();
        // Once the target has been garbage collected, its messages are silently dropped.
        if (target != null)
        	target.handleMessageFromHandler(msg);
    }
}
