/*
 * Callback telling whether the video of one stream id has been put on hold or released.
 */
package com.solrito.slingshot.uicallbacks;

public interface VideoStreamHoldListener {
	public void videoStreamDidHold(int streamId, boolean isHeld);
}
