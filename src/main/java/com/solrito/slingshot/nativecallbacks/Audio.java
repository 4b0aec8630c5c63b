package com.solrito.slingshot.nativecallbacks;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.solrito.slingshot.models.SSUser;
import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.network.SlingShotController;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java side of the audio engine. Both constructors pass registerInstance a WeakReference to this
 * object rather than a strong reference.
 */
public class Audio implements IAudio {

    private Activity _a;

    private Boolean isRunning_ = false;
    private Boolean doIncoming = false;
    private Boolean isHeld = false;
    private Boolean isMuted = false;

    private static final int SAMPLERATE = 44100;
    private static final int IN_CHANNELS = 1;
    private static final int FRAME_LENGTH = 480;
    private static final int BITRATE = 256 * 1024;

    private volatile boolean recordThreadShouldStop = false;
    private volatile Thread _audioRecordingThread;
    private byte[] captureBuffer;
    private static final int DEF_BUFFER_SIZE = 4096;

    private static final int MAX_STREAMS = 255;

    private SparseArray<AudioTrack> tracks = new SparseArray<AudioTrack>();

    private SparseBooleanArray trackMute = new SparseBooleanArray();
    private HashMap<Integer, Boolean> dpkTrackMute = new HashMap<Integer, Boolean>();

    private SlingShotController uc;

    private AudioRecord audioRecord = null;

    private final static int BYTES_PER_SAMPLE = 2;

    private static double phase = 0.0;

    private SparseIntArray trackPackets = new SparseIntArray();


    /**
     * This constructor leaves _a and uc null; SetActivity fills them.
     */
    public Audio() {
        captureBuffer = new byte[DEF_BUFFER_SIZE];
        registerInstance(new WeakReference<>(this));
    }

    public Audio(Activity activity) {
        _a = activity;
        // 4096 bytes holds the 960-byte frame (FRAME_LENGTH * 2) that the recording loop reads on
        // each pass.
        captureBuffer = new byte[DEF_BUFFER_SIZE];
        registerInstance(new WeakReference<>(this));
        uc = SlingShotController.getInstance(_a.getBaseContext());
    }

    @Override
    public void didReceiveAudioConfigurationCallback(int streamID, int enabled, String streamInfo) {
        try {
            JSONObject streamApi = new JSONObject(StringEscapeUtils.unescapeJson(streamInfo));
            JSONObject audioInfo = streamApi.optJSONObject("audioInfo");
            // "dpk" must be present and numeric. parseInt throws NumberFormatException otherwise,
            // and the JSONException catch below does not handle it.
            Integer devicePK = Integer.parseInt(streamApi.optString("dpk"));




            SSUser userMappedToStreamID = SSSessionController.getSessionControllerInstance(_a).getUserByDevicePK(Integer.toString(devicePK));  // Get the user associated with devicePK

            SSUser userAlsoMappedToStreamId = SSSessionController.getSessionControllerInstance(_a).getUserByAudioStreamId(streamID); // See if the user is associated with the streamID


            // If the streamID now belongs to a different user, or the stream is being disabled,
            // clear the streamID of the user that held it before
            if (userAlsoMappedToStreamId != null && (userAlsoMappedToStreamId != userMappedToStreamID || enabled == 0)) {

                // Reset the voice rating of the user leaving this stream
                if(userAlsoMappedToStreamId.getUserVoiceRatingListener() != null){
                    userAlsoMappedToStreamId.getUserVoiceRatingListener().didReceiveVoiceRatingForStreamId(streamID, devicePK, 0, 0);
                }

                // -1 marks a user that currently has no audio stream.
                userAlsoMappedToStreamId.audioStreamId = -1;
            }

            // Assign the streamID to the user of this device if it is enabled and not yet assigned
            if (userMappedToStreamID != null && userMappedToStreamID.audioStreamId != streamID && enabled != 0) {
                userMappedToStreamID.audioStreamId = streamID;

            }


            // create a track if it doesn't exist
            if (audioInfo != null) {
                int sampleRate = audioInfo.optInt("sampleRate");
                int channels = audioInfo.optInt("channelsPerFrame");

                // Any channel count other than 1, including a missing one (optInt gives 0), gets a
                // stereo track.
                int chan_cfg = AudioFormat.CHANNEL_OUT_STEREO;

                if (channels == 1) {
                    chan_cfg = AudioFormat.CHANNEL_OUT_MONO;
                }


                AudioTrack track = tracks.get(streamID);

                // Only enabled == 0 tears a track down and only enabled == 1 creates one. The user
                // mapping above treats any non-zero value as enabled.
                if (track != null && enabled == 0) {
                    // stop it
                    tracks.remove(streamID);
                    // The written-sample counter is zeroed so a track created later for this
                    // stream starts from 0.
                    trackPackets.put(streamID, 0);
                    track.stop();
                    track.flush();
                    track.release();

                } else if (track == null && enabled == 1) {// create new audio track

                    int minplbufsize = AudioTrack.getMinBufferSize(sampleRate, chan_cfg, AudioFormat.ENCODING_PCM_16BIT);
                    AudioTrack new_track = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                            sampleRate,
                            chan_cfg,
                            AudioFormat.ENCODING_PCM_16BIT,
                            minplbufsize,
                            AudioTrack.MODE_STREAM);

                    trackPackets.put(streamID, 0);
                    tracks.put(streamID, new_track);
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void didReceiveAudioFrameCallback(byte[] audioToWrite, int streamID) {
        // frames written to the track so far, compared against the playback head
        int lastPacket = trackPackets.get(streamID, 0);

        AudioTrack track = tracks.get(streamID);
        // A frame for a stream with no track gets a default 44100 Hz mono track. A later enabled
        // == 1 configuration finds the track already present and does not replace it.
        if (track == null) {
            int sampleRate = SAMPLERATE;
            int chan_cfg = AudioFormat.CHANNEL_OUT_MONO;
            int minplbufsize = AudioTrack.getMinBufferSize(sampleRate, chan_cfg, AudioFormat.ENCODING_PCM_16BIT);
            AudioTrack new_track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, chan_cfg,
                    AudioFormat.ENCODING_PCM_16BIT, minplbufsize, AudioTrack.MODE_STREAM);

            trackPackets.put(streamID, 0);
            lastPacket = 0;
            tracks.put(streamID, new_track);
            track = new_track;
        } else {
            track = tracks.get(streamID);
        }


        // get the user from the current session via their audiostreamID
        SSUser userfromAudioPacket = SSSessionController.getSessionControllerInstance(_a).getUserByAudioStreamId(streamID);

        // On hold or muted: stop playback of this stream
        if (isHeld || ((userfromAudioPacket != null) && (userfromAudioPacket.isHeld || userfromAudioPacket.isMuted || userfromAudioPacket.isMutedBySessionUser))) {
            // stop and flush discard the buffered audio. Storing the head position makes the
            // written count equal the played count, so the next frame sees no backlog.
            track.stop();
            track.flush();
            int count = track.getPlaybackHeadPosition();

            trackPackets.put(streamID, count);

        } else {
            final int playbackHead = track.getPlaybackHeadPosition();
            // Samples written but not yet played, measured before this frame is written.
            final int playPos = lastPacket - playbackHead;
            // At 44100 Hz, 14400 samples is about 0.33 s of backlog.
            if (playPos > 14400) {// likely to be a delay

                // A 960-byte frame is passed as 480 samples. The return value is a sample count,
                // so it is doubled to get the byte count to write.
                int writeAmount = speedUpVoiceSamples(audioToWrite, audioToWrite.length / 2);
                track.write(audioToWrite, 0, writeAmount * 2);

                lastPacket += writeAmount;
            } else {
                track.write(audioToWrite, 0, audioToWrite.length);

                lastPacket += (audioToWrite.length / 2);
            }


            if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                // 1000 samples is about 23 ms at 44100 Hz.
                if ((lastPacket + playPos) >= 1000) { // audio buffer large enough to start playback
                    track.play();
                }
            }

            // The counter is only stored on the playback path. The hold/mute path stores the head
            // position instead.
            trackPackets.put(streamID, lastPacket);
        }

    }


    @Override
    public void didReceiveVoiceRating(int sid, int pk, int voiceRating, int averageAmplitude) {

        SSUser connectedUser = null;

        // pk == -1 means the local user. Its stream id replaces sid, and nothing is reported when
        // there is no app user.
        if (pk == -1) { //its me
            if (uc.getAppUser() != null) {
                // The app user's devicePK must parse as an int.
                pk = Integer.parseInt(uc.getAppUser().devicePK);
                sid = uc.getAppUser().audioStreamId;
                connectedUser = uc.getAppUser();
            }
        } else {
            String pkStr = Integer.toString(pk);
            connectedUser = SSSessionController.getSessionControllerInstance(_a).getUserByDevicePK(pkStr);
        }

        if (connectedUser != null) {

            if(connectedUser.getUserVoiceRatingListener() != null){
                connectedUser.getUserVoiceRatingListener().didReceiveVoiceRatingForStreamId(sid, pk, voiceRating, averageAmplitude);
            }

        }

    }


    /**
     * Required before any callback when the no-argument constructor was used.
     */
    public void SetActivity(Activity activity)
    {
        _a = activity;
        uc = SlingShotController.getInstance(_a.getBaseContext());

    }


    /**
     * This only raises the stop flag. The recording thread exits after its current blocking read,
     * while runningAudio is cleared at once. The return value is always false.
     */
    public Boolean stopAudioEngine()
    {
        //update the thread to set the stopping flag
        if (_audioRecordingThread != null) {
            if (!recordThreadShouldStop) {
                Log.d("Slingshot : ", "We're going to stop the thread");
                recordThreadShouldStop = true;
            }
        }

        isRunning_ = false;
        SSSessionController.getSessionControllerInstance(_a).runningAudio = false;

        return isRunning_;
    }



    /************************************************************************************************
     * Call this to start the audio engine
     ************************************************************************************************/
    public Boolean startAudioEngine()
    {
        if (this.isRunning_) {
            this.stopAudioEngine();
        }
        recordThreadShouldStop = false;

        try {


            /************************************************************************************************
             * Create a Thread to record and send the microphone audio
             ************************************************************************************************/
            _audioRecordingThread = new Thread() {
                public void run() {

                    // Starting the engine routes the volume keys to the voice-call stream and
                    // forces the speakerphone on.
                    _a.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                    AudioManager audioManager = (AudioManager) _a.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setSpeakerphoneOn(true);

                    // The record buffer below is five times this minimum.
                    int recordingBufferSize = AudioRecord.getMinBufferSize(SAMPLERATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

                    // The native side is configured for 480-sample mono frames at 44100 Hz before
                    // the recorder is created.
                    configureAudio(0, FRAME_LENGTH, SAMPLERATE, IN_CHANNELS, 1633772389);

                    // Parameters: audioSource, sampleRate, channelConfig, audioFormat, bufferSizeInBytes
                    // The frames are 960 bytes long, this is 480 samples
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLERATE, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, recordingBufferSize * 5);

                    if (audioRecord == null) {
                        Log.d("SlingShot", "This phone doesn't want to listen");
                    }

                    // check to make sure audio engine initialized okay
                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        Log.d("SlingShot", "Audio Record did not initialize properly, trying without echo");
                        audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, SAMPLERATE, AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, recordingBufferSize * 5);

                        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                            Log.d("SlingShot", "Audio Record still not initializing, no mic available");
                            return;
                        } else {
                            // Gain control and echo cancellation are attached only on the
                            // DEFAULT-source fallback path.
                            if (AutomaticGainControl.isAvailable()) {
                                AutomaticGainControl.create(audioRecord.getAudioSessionId());
                            }

                            if (AcousticEchoCanceler.isAvailable()) {
                                AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                            }
                        }
                    }

                    // Start recording
                    if (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                        audioRecord.startRecording();
                    }

                    // The flag is checked once per frame. Because read blocks, a stop takes effect
                    // after at most one 480-sample frame, about 11 ms. A thread that a restart has
                    // replaced stops too, and keeps to its own recorder.
                    final AudioRecord recorder = audioRecord;
                    while (!recordThreadShouldStop && _audioRecordingThread == this) {
                            /*
                             * Using streaming from AudioRecord, where you call read to read data
		                     * into a buffer repeatedly rather than all of at once.
		                     * read() is blocking.
		                     */

                        // This is where microphone data is read out of microphone
                        int numOfBytes = recorder.read(captureBuffer, 0, FRAME_LENGTH * 2);

                        // While not connected, frames are still read but discarded.
                        if (SSSessionController.getSessionControllerInstance(_a).connectedToSrp) {
                            // Do voice rating here and display voice rating on view
                            int voiceData = computeVoiceRating(captureBuffer, numOfBytes / 2);
                            // pk -1 sends the local rating through the app-user branch of
                            // didReceiveVoiceRating.
                            didReceiveVoiceRating(-1, -1, voiceData & 0xFF, (voiceData >> 8) & 0xFF);

                            sendAudioFrame(captureBuffer, numOfBytes, voiceData & 0xFF, (voiceData >> 8) & 0xFF, 0);

                        }

                    }

                    // Called from the recording thread itself. The join is posted to the UI
                    // thread, which then blocks until this thread has stopped and released the
                    // recorder.
                    joinAudioThread();

                    // stop recording
                    recorder.stop();
                    // Clean up
                    recorder.release();
                    if (audioRecord == recorder) {
                        audioRecord = null;
                    }

                }
            };

            // Maximum priority is requested for the capture thread.
            _audioRecordingThread.setPriority(Thread.MAX_PRIORITY);
            _audioRecordingThread.start();

            // Set as soon as the thread starts, before the recorder has initialised. A thread that
            // returns early for lack of a microphone leaves this true.
            this.isRunning_ = true;
            uc = SlingShotController.getInstance(_a.getBaseContext());
            SSSessionController.getSessionControllerInstance(_a).runningAudio = true;
            return this.isRunning_;

        } catch (Exception e) {
            Log.e("SlingShot", "Audio Engine Failed: " + e.toString());
        }
        this.isRunning_ = false;
        return this.isRunning_;
    }



    //Stops the audio engine when muting and restarts it when unmuting, unless on hold
    public void setMuted(boolean mute)
    {
        // isMuted is updated after the checks, so they compare against the previous state.
        // Unmuting also restarts an engine that was not running, unless on hold.
        if(mute && !isMuted) {
            this.stopAudioEngine();
        } else if(!mute && (isMuted || !isRunning_)) {
            if(!isHeld) {
                Log.d("Slingshot: ", "We reintialized the audio engine because of setMuted!");
                this.startAudioEngine();
            }
        }
        isMuted = mute;
    }



    public Boolean getMuted()
    {
        return this.isMuted;
    }



    //Stops the audio engine when holding and restarts it when released, unless muted
    public void setHold(boolean hold)
    {
        // Hold only stops a running engine. Release only restarts it when not muted and not
        // running.
        if(hold && isRunning_) {
            this.stopAudioEngine();
        } else if(!hold && !isMuted && !isRunning_){
            Log.d("Slingshot: ", "We reintialized the audio engine because of setHold!");
            this.startAudioEngine();
        }
        isHeld = hold;
    }

    public Boolean getHeld()
    {
        return this.isHeld;
    }

    public void setStreamMute(int streamId, Boolean value)
    {
        trackMute.put(streamId, value);
    }

    public Boolean getStreamMute(int streamId)
    {
        // Streams with no entry report false.
        return trackMute.get(streamId, false);
    }

    public Boolean getDpkStreamMute(int pk)
    {
        // Returns null, not false, for a device PK with no entry.
        return dpkTrackMute.get(pk);
    }

    /************************************************************************************************
     * Call this to stop the thread, and rejoin the thread
     ************************************************************************************************/
    private void joinAudioThread()
    {
        final Thread recordingThread = Thread.currentThread();
        // Signal the recording loop to stop, unless a restart has started another one
        if (_audioRecordingThread == recordingThread) {
            recordThreadShouldStop = true;
            Log.d("Slingshot: ", "Set recordThreadShouldStop");
        }

        // Join on the UI thread
        _a.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {
                    // Blocks the UI thread until this recording thread ends.
                    recordingThread.join();
                    Log.d("Slingshot: ", "Joined audio thread");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private native void registerInstance(WeakReference<Audio> weakReference);

    private native void configureAudio(int inChanIdx, int frameLength, int sampleRate, int inChannels, int audioFormat);

    private native void resetVoiceRating();

    /**
     * numberOfIntegers is the sample count, i.e. bytes read / 2.
     */
    private native int computeVoiceRating(byte[] buffer, int numberOfIntegers);

    // buffer, numberOfBytes
    private native void sendAudioFrame(byte[] buffer, int numberOfBytes, int voiceRating, int averageAmplitude, int isCameraSource);

    /**
     * Returns the number of samples to write from the start of buffer.
     */
    private native int speedUpVoiceSamples(byte[] buffer, int samplesRequired);


}
