/*
 * Callback that asks for the video of one stream id to be updated from the client list.
 */
package com.solrito.slingshot.uicallbacks;

public interface ClientListVideoListener {
	public void updateVideoFromClientList(int streamId);
}
