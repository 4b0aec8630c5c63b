/*
 * Reacts to native connection events by building the chat, audio and video engines for the
 * activity and by stopping them again. didConnect and didReconnect set the session flags and start
 * the engines in the same order, but only didConnect then reports the join to the controller.
 * Audio start is guarded by the session controller's runningAudio flag, which Audio raises when it
 * starts and lowers when it stops, so a second start while audio runs keeps the existing engine.
 * The mute, hold and stop wrappers act on whichever engine was created last.
 */
package com.solrito.slingshot.nativecallbacks;

import android.app.Activity;
import android.util.Log;

import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.network.SlingShotController;

import java.lang.ref.WeakReference;

public class Connection implements IConnection {

    private Activity _a;
    private ChatMessage achat;
    private Audio aengine;
    private Video avideo;
    private SlingShotController uc;
    private boolean shouldCreateNewAudioEngine = true;

    public Connection() {
        registerInstance(new WeakReference<>(this));
    }

    public Connection(Activity activity) {
        registerInstance(new WeakReference<>(this));
        registerActivityCallbacks(activity);
    }

    @Override
    public void  registerActivityCallbacks(Activity activity) {
        _a = activity;
    }

    @Override
    public void didConnect() {
        uc = SlingShotController.getInstance(_a.getBaseContext());
        uc.inSession = true;
        // Audio's recording loop sends microphone frames only while this flag is true, so it is
        // set before the engine starts.
        SSSessionController.getSessionControllerInstance(_a).connectedToSrp = true;

        // start chat
        startChatEngine();

        // start audio
        startAudioEngine();

        startVideoEngine();

        this.didBecomeReady();

    }

    @Override
    public void didDisconnect() {

        uc = SlingShotController.getInstance(_a.getBaseContext());

        // stop audio
        aengine.stopAudioEngine();
        shouldCreateNewAudioEngine = false;
    }

    @Override
    public void startAudioEngine() {
        uc = SlingShotController.getInstance(_a.getBaseContext());
        if (!SSSessionController.getSessionControllerInstance(_a).runningAudio)
        {
            // A fresh Audio replaces any earlier reference, and its constructor takes the
            // controller from the activity.
            aengine = new Audio(_a);
            if (aengine.startAudioEngine()) {
                Log.d("Slingshot", "Start Audio Engine for connection");
            }
        }


    }

    @Override
    public void startVideoEngine() {
        uc = SlingShotController.getInstance(_a.getBaseContext());
        avideo = new Video(_a);
    }

    @Override
    public void startChatEngine() {
        uc = SlingShotController.getInstance(_a.getBaseContext());
        achat = new ChatMessage(_a);
    }

    @Override
    public void didBecomeReady() {
        SlingShotController.getInstance(_a).didJoinSession();


    }

    @Override
    public void didReconnect() {
        uc = SlingShotController.getInstance(_a.getBaseContext());
        uc.inSession = true;
        SSSessionController.getSessionControllerInstance(_a).connectedToSrp = true;

        // start chat
        startChatEngine();

        // start audio
        startAudioEngine();

        startVideoEngine();
    }

    public void muteAudioStreamId(int trackId, boolean mute) {
        aengine.setStreamMute(trackId, mute);
    }

    //Mutes or unmutes the audio engine, if there is one
    public void mute(boolean mute) {
        if (aengine != null) {
            aengine.setMuted(mute);
        }
    }

    //Puts the audio engine on hold or releases it, if there is one
    public void hold(boolean hold) {
        if (aengine != null) {
            aengine.setHold(hold);
        }
    }

    public void audioConfigurationChanged() {
        // Audio.startAudioEngine replaces the recording thread; the old thread sees it is no
        // longer current and exits after its next frame.
        aengine.stopAudioEngine();
        aengine.startAudioEngine();

    }

    public void stopVideoEngine() {
        if (avideo != null) {
            boolean stopped = avideo.stopVideoEngine();
            if (stopped) {
                // The reference is kept when the engine reports it did not stop, so a later call
                // can try again.
                avideo = null;
            }
        }
    }

    public void stopAudioEngine() {

        if (SSSessionController.getSessionControllerInstance(_a).runningAudio) {
            if (aengine != null) {
                if (aengine.stopAudioEngine()) {
                    Log.d("SlingShot", "Stopped Audio Engine for connection");
                }
            }
        }
    }


    /**
     * Clears the video configuration when the shared device disconnects.
     */
    public void sharedDeviceDidDisconnect() {
        // Needs a started video engine that stopVideoEngine has not cleared, since avideo is used
        // unchecked.
        avideo.didReceiveVideoConfiguration(0, 0, null, null, null, 0, 0, 0, 0);
    }

    private native void registerInstance(WeakReference<Connection> weakReference);

    public native void disconnect();
}
