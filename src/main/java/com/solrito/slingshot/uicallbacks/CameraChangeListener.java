/*
 * Callback contract for requesting a camera change and for telling the user to turn off video.
 */
package com.solrito.slingshot.uicallbacks;

public interface CameraChangeListener {
	public void didRequestCameraChange();
	public void appUserShouldDisableVideo();
}
