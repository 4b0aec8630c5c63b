/*
 * Declares activity registration and a callback for received message bytes.
 */
package com.solrito.slingshot.nativecallbacks;

import android.app.Activity;

public interface IChatMessage {
	void registerActivityCallbacks(Activity a);
	
	void didReceiveMessage(byte[] mess, String clientID, int msgtype, int cmduid);
}
