/*
 * Carries chat between native code and the UI. Native code calls didReceiveMessage, which hands
 * each message to the session controller's chat listener and, for messages from other devices, to
 * its notification listener. sendChatMessageFromUI passes outgoing text to the native sender. The
 * activity and controller must be set, by the activity constructor or registerActivityCallbacks,
 * before any message arrives.
 */
package com.solrito.slingshot.nativecallbacks;

import android.app.Activity;

import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.network.SlingShotController;

import java.lang.ref.WeakReference;

public class ChatMessage implements IChatMessage {

    private Activity _a;

    private SlingShotController uc;

    public ChatMessage()
    {
        registerInstance(new WeakReference<>(this));
    }

    public ChatMessage(Activity activity) {
        _a = activity;

        registerInstance(new WeakReference<>(this));

        registerActivityCallbacks(_a);

    }

    @Override
    public void registerActivityCallbacks(Activity activity) {
        _a = activity;
        uc = SlingShotController.getInstance(_a.getBaseContext());
    }

    @Override
    public void didReceiveMessage(byte[] chatbuffer, String fromUser, int msgTime, int devicePK) {

        // Bytes are decoded with the platform default charset, the same one getBytes uses when
        // sending.
        String message = new String(chatbuffer);

        // Every message goes to the UI, including this device's own.
        SSSessionController.getSessionControllerInstance(_a).getChatMessageListener().shouldPostChatMessageToUI(message, fromUser, msgTime, Integer.toString(devicePK));

        String devicePKString = Integer.toString(devicePK);
        // Only notify for messages from other devices
        if(!uc.getAppUser().devicePK.equalsIgnoreCase(devicePKString))
        {
            SSSessionController.getSessionControllerInstance(_a).getChatMessageNotificationListener().shouldPostChatMessageNotification(message, fromUser);
        }

    }


    public void sendChatMessageFromUI(String sendMessage, String parentID)
    {
        byte[] messageBytes = sendMessage.getBytes();
        // Passes the byte count, not the character count; the two differ for non-ASCII text.
        sendChatMessage(messageBytes, messageBytes.length, parentID);
    }


    private native void registerInstance(WeakReference<ChatMessage> weakReference);

    public native void sendChatMessage(byte[] sendChat, int length, String parentIdAsString);



}
