package com.solrito.slingshot.utils;

import android.content.Context;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;

public class SSAsyncPlayerHelper {

    // One player for every alert: each play releases the media player of the one before.
    private static final AsyncPlayer audioAlert = new AsyncPlayer("SlingshotAsyncPlayer");

    public static void playAudioSampleWithUri(Context context, Uri audioSampleUri) {
        // Plays once, without looping, on the notification audio stream and off the calling
        // thread.
        audioAlert.play(context, audioSampleUri, false, AudioManager.STREAM_NOTIFICATION);
    }
}
