/*
 * Callback that hands one chat message, with sender name, user type and timestamp, to the UI.
 */
package com.solrito.slingshot.uicallbacks;

public interface ChatMessageListener {
	public void shouldPostChatMessageToUI(String message, String userName, int userType, String timestamp);
}
