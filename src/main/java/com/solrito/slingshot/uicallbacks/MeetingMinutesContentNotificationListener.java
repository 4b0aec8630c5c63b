/*
 * Callback with no arguments, signalling that new meeting-minutes content is available.
 */
package com.solrito.slingshot.uicallbacks;

public interface MeetingMinutesContentNotificationListener {
	public void contentUpdateAvailable();
}
