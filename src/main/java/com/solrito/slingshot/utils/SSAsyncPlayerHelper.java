package com.solrito.slingshot.utils;

import android.content.Context;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;

public class SSAsyncPlayerHelper {

    public static void playAudioSampleWithUri(Context context, Uri audioSampleUri) {
        AsyncPlayer audioAlert = new AsyncPlayer("SlingshotAsyncPlayer");
        // Plays once, without looping, on the notification audio stream and off the calling
        // thread.
        audioAlert.play(context, audioSampleUri, false, AudioManager.STREAM_NOTIFICATION);
    }
}
