/*
 * Callback that asks for a notification showing a chat message and the name of its sender.
 */
package com.solrito.slingshot.uicallbacks;

public interface ChatMessageNotificationListener {
	public void shouldPostChatMessageNotification(String userName, String message);
}
