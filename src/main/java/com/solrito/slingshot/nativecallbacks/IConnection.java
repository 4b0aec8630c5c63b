/*
 * Declares activity registration and parameterless callbacks for connection events and for
 * starting the video, audio and chat engines.
 */
package com.solrito.slingshot.nativecallbacks;

import android.app.Activity;

//Connection Callbacks
public interface IConnection {
	void registerActivityCallbacks(Activity a);
    void didConnect();
    void didBecomeReady();
    void didReconnect();
    void didDisconnect();
    void startVideoEngine();
    void startAudioEngine();
    void startChatEngine();
}
