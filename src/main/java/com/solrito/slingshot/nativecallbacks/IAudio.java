/*
 * Declares callbacks for audio configuration, audio frames as bytes with a sample rate, and voice
 * ratings with a client count.
 */
package com.solrito.slingshot.nativecallbacks;

public interface IAudio {
	
	// Audio Updates
    void didReceiveAudioConfigurationCallback(int codecType, int audminorVersion, String audmajorVersion);
    void didReceiveAudioFrameCallback(byte[] audioData, int sampleRate);
    void didReceiveVoiceRating(int ratingInt, int levelInt, int statusInt, int numClientsTotal);
}
