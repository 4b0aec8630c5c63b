/*
 * Declares the callbacks Video implements: pixel buffers per stream id, stream configuration,
 * key-frame requests, raw packets, changes between two VideoState values, and quality changes as a
 * JSON string.
 */
package com.solrito.slingshot.nativecallbacks;

import com.solrito.slingshot.models.VideoState;

import java.nio.ByteBuffer;

public interface IVideo {
	// Video Updates
	void didReceivePixels(ByteBuffer pixels, int streamID);
	void didReceiveVideoPixels(int streamID, int[] widths, int[] heights, int[] strides,ByteBuffer[] yuvPlanes);
    void didReceiveVideoConfiguration(int width, int height, String deviceName, String deviceID, String remoteClientId, int localVideoOn, int videoOrientation,  int orientLocked, int streamIndex);
    void didReceiveKeyFrameRequest();
    void didReceiveVideoRawPacket(ByteBuffer raw);
    void didReceiveVideoStateChange(VideoState oldState, VideoState newState);
    void didReceiveQualityChange(String jsonMsg);
}
