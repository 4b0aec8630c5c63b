/*
 * Receives video callbacks from native code and keeps a six-slot table of incoming streams,
 * indexed by stream id, which it reports to the session's video listener. The Activity constructor
 * builds the table with every slot empty (stream id -1). The no-argument constructor leaves the
 * table null, so configurations are ignored, and stopVideoEngine drops it again. Each
 * configuration updates, adds or clears a slot, sends the listener a compacted list of active
 * streams, and installs a client-list listener that can clear a stream and resend the list.
 */
package com.solrito.slingshot.nativecallbacks;

import android.app.Activity;
import android.util.Log;

import com.solrito.slingshot.models.VideoState;
import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.network.SlingShotController;
import com.solrito.slingshot.uicallbacks.ClientListVideoListener;
import com.solrito.slingshot.uicallbacks.SlingshotVideoListener;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class Video implements IVideo, ClientListVideoListener {

	private SlingShotController uc;
	/**
	 * Slot i holds the stream whose id is i, and a slot with stream id -1 is empty. The table is
	 * null until the Activity constructor runs and again after stopVideoEngine.
	 */
	private IncomingStream[] incomingStreamsArray;
		
	// Reference to parent activity for callbacks to main activity
	private Activity _a;

	// Registers this instance with the native layer so it can deliver video callbacks.
	private native void registerInstance(WeakReference<Video> instance);

	private native void sendVideoFrame(byte[] frame, int width, int height);
	private native void configureVideo(int streamSource, int width, int height, int quality, int maxNal, byte[] cameraName, int deviceID);

	// Data keyframe request
	@Override
	public void didReceiveKeyFrameRequest() {
		// The listener is looked up on each call, so it may change or be absent between callbacks.
		SlingshotVideoListener videoListener = SSSessionController.getSessionControllerInstance(_a).getVideoListener();
		if(videoListener != null) {
			videoListener.keyframeRequested();
		}
	}

	// @brief Constructor.
	//
	public Video() {		
		registerInstance(new WeakReference<Video>(this));

		Log.d("SlingShot", "Registered VIDEO Callback");	
	}
	
	public Video(Activity a) {		
		_a = a;
		registerInstance(new WeakReference<Video>(this));
		uc = SlingShotController.getInstance(_a.getBaseContext());
		
		// Six slots allow stream ids 0 to 5, and initStreamArray must run after this allocation.
		this.incomingStreamsArray = new IncomingStream[6];
		initStreamArray();
	}
	
	// @brief Stop the video service
	//
	public boolean stopVideoEngine() {
		// Once this is null, configurations return early, and addIncomingStream and clearStream do
		// nothing.
		incomingStreamsArray = null;
		return true;
	}
	
	// Enables us to share the activity context
	public void SetActivity(Activity a) {
		_a = a;
		uc = SlingShotController.getInstance(_a.getBaseContext());
	}
	
	@Override
	public void updateVideoFromClientList(int streamID) {
		
	}
	
	/**
	 * One slot of the stream table; a stream id of -1 marks it as empty.
	 */
	class IncomingStream{
		int width;
		int height;
		String deviceName;
		String userId;
		String userName;
		int enabled;
		int orientation;
		int locked;
		int streamID;
	}
	
	@Override
	public void didReceiveVideoPixels(final int streamID, final int[] widths, final int[] heights, final int[] strides,final java.nio.ByteBuffer[] yuvPlanes) {
		SlingshotVideoListener vidListener = SSSessionController.getSessionControllerInstance(_a).getVideoListener();
		if(vidListener != null) {
			vidListener.videoFrameForStreams(streamID, widths, heights, strides, yuvPlanes);
		}
	}
	
	@Override
	public void didReceiveVideoRawPacket(final java.nio.ByteBuffer raw) {
		
	}
	
	@Override
	public void didReceiveVideoStateChange(VideoState oldState, VideoState newState) {
		
	}
	
	@Override
	public void didReceivePixels(java.nio.ByteBuffer pixels, int streamID) {
		
	}

	@Override
	public void didReceiveVideoConfiguration(final int width, final int height, final String deviceName, final String deviceID, final String remoteClientId, final int localVideoOn, final int videoOrientation, final int orientLocked, final int streamIndex) {
		
		
		synchronized (this) {
			// A stopped engine, or one that never had a stream table, ignores configurations.
			if (incomingStreamsArray == null) {
				return;
			}

			boolean found = false;
			
			// Updates a slot whose stream id already matches. The enabled flag is set only when a
			// slot is first added.
			for(IncomingStream tempStream : incomingStreamsArray) {
				if(tempStream.streamID == streamIndex) {
					tempStream.orientation = videoOrientation;
					tempStream.locked = orientLocked;
					tempStream.deviceName = deviceName;
					tempStream.width = width;
					tempStream.height = height;
					tempStream.userId = deviceID;
					tempStream.userName = remoteClientId;
					found = true;
					break;
				}
			}
			
			// A new stream goes to the slot at its own index. Ids outside 0 to 5 are dropped, yet
			// the listener below is still notified.
			if(!found) {
				addIncomingStream(width, height, deviceName, deviceID, remoteClientId, localVideoOn, videoOrientation, orientLocked, streamIndex);				
			}
			
			// A configuration with local video off empties the slot, even if it was filled just
			// above.
			if(localVideoOn == 0) {
				clearStream(streamIndex);
			}
			
			int count = 0;
			// These arrays hold seven entries while the table has six slots, so count never runs
			// past them; unused stream entries stay -1.
			int[] orientations = new int[7];
			int[] locks = new int[7];
			int[] streams = new int[]{-1,-1,-1,-1,-1,-1,-1};
			int[] widths = new int[7];
			int[] heights = new int[7];

			
			// Packs active slots to the front in slot order. With slots 0 and 3 active, count is 2
			// and streams is {0, 3, -1, -1, -1, -1, -1}.
			for(IncomingStream tempStream : incomingStreamsArray) {
				if(tempStream.streamID != -1) {
					
					orientations[count] = tempStream.orientation;
					locks[count] = tempStream.locked;
					streams[count] = tempStream.streamID;
					widths[count] = tempStream.width;
					heights[count] = tempStream.height;
					
					count++;
				}
			}
			
			final SlingshotVideoListener videoListener = SSSessionController.getSessionControllerInstance(_a).getVideoListener();
		
			if(videoListener != null) {
				videoListener.videoStreamsDidChange(count, streams, widths, heights, orientations, locks);
			}
			
			/*
			 * Lets the client list clear a stream and refresh the video streams.
			 */
			SSSessionController.getSessionControllerInstance(_a).setClientListVideoListener(new ClientListVideoListener() {
				
				// A new listener is created and set on every configuration callback.
				@Override
				public void updateVideoFromClientList(final int streamID) {
					synchronized (this) {
						int count = 0;
						int[] orientations = new int[7];
						int[] locks = new int[7];
						int[] streams = new int[]{-1,-1,-1,-1,-1,-1,-1};
						int[] widths = new int[7];
						int[] heights = new int[7];
						
						// Clearing can come before the null check because clearStream returns on
						// its own when the table is null.
						clearStream(streamID);
						if (incomingStreamsArray == null) {
							return;
						}
						
						// Rebuilds the same compacted arrays as the outer method, now without the
						// cleared stream.
						for(IncomingStream tempStream : incomingStreamsArray) {
							if(tempStream.streamID != -1) {
								orientations[count] = tempStream.orientation;
								locks[count] = tempStream.locked;
								streams[count] = tempStream.streamID;
								widths[count] = tempStream.width;
								heights[count] = tempStream.height;
								
								
								count++;
							}
						}
						
						final SlingshotVideoListener videoListener = SSSessionController.getSessionControllerInstance(_a).getVideoListener();
						
						if(videoListener != null) {
							videoListener.videoStreamsDidChange(count, streams, widths, heights, orientations, locks);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Overwrites the slot at index streamID. Returns without change when the id is out of range or
	 * the table is null.
	 */
	public void addIncomingStream(int width, int height, String deviceName, String userId, String userName, int enabled, int orientation, int locked, int streamID) {
		if(!isValidStreamIndex(streamID)) {
			return;
		}
		IncomingStream newStream = new IncomingStream();
		newStream.width = width;
		newStream.height = height;
		newStream.deviceName = deviceName;
		newStream.userId = userId;
		newStream.userName = userName;
		newStream.enabled = enabled;
		newStream.orientation = orientation;
		newStream.locked = locked;
		newStream.streamID = streamID;
				
		incomingStreamsArray[streamID] = newStream;
	}
	
	public void clearStream(int streamID) {
		if(!isValidStreamIndex(streamID)) {
			return;
		}
		// Replaces the slot with a fresh empty record rather than editing the old one in place.
		IncomingStream newStream = new IncomingStream();
		newStream.width = 0;
		newStream.height = 0;
		newStream.deviceName = "";
		newStream.userId = "";
		newStream.userName = "";
		newStream.enabled = 0;
		newStream.orientation = 0;
		newStream.locked = 0;
		newStream.streamID = -1;
				
		incomingStreamsArray[streamID] = newStream;
	}
	
	private boolean isValidStreamIndex(int streamID) {
		// For the six-slot table, this accepts ids 0 to 5.
		return incomingStreamsArray != null && streamID >= 0 && streamID < incomingStreamsArray.length;
	}
	
	public void initStreamArray() {
		// The bound of 6 matches the table size set in the Activity constructor; locked keeps its
		// default of 0.
		for(int i = 0; i < 6; i++) {
			IncomingStream newStream = new IncomingStream();
			newStream.width = 0;
			newStream.height = 0;
			newStream.deviceName = "";
			newStream.userId = "";
			newStream.userName = "";
			newStream.enabled = 0;
			newStream.orientation = 0;
			newStream.streamID = -1;
			
			incomingStreamsArray[i] = newStream;
		}
	}
	
	@Override
	public void didReceiveQualityChange(String str) {
		try {
			// An unparsable string is only logged, and the listener is not called.
			JSONObject qualitySettings = new JSONObject(str);
			SlingshotVideoListener videoListener = SSSessionController.getSessionControllerInstance(_a).getVideoListener();
			if(videoListener != null) {
				videoListener.videoQualityDidChange(qualitySettings);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
