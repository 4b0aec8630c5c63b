/*
 * Callbacks from the video layer: a keyframe request, a quality change as JSON, a new stream
 * layout given as per-stream int arrays, frames for several streams as byte buffers, and a
 * shared-device disconnect.
 */
package com.solrito.slingshot.uicallbacks;

import java.nio.ByteBuffer;

import org.json.JSONObject;

public interface SlingshotVideoListener {

  public void keyframeRequested();
  public void videoQualityDidChange(JSONObject state);
  public void videoStreamsDidChange(int numberStreams,
          int[] streams,
          int [] widths,
          int [] heights,
          int [] codes,
          int [] modes);
  public void videoFrameForStreams (int numberStreams,
          final int[] streams,
          final int[] mapping,
          final int[] sizes,
          final ByteBuffer[] data);
  public void sharedDeviceDidDisconnect();
}
