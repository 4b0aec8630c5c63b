/*
 * Callback that reports the new on or off state of the camera switch.
 */
package com.solrito.slingshot.uicallbacks;

public interface SlingshotCameraListener {

	public void cameraSwitchStateDidChange(boolean switchState);
}
