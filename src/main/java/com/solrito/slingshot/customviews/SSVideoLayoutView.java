/*
 * Arranges up to six OpenGL video layers in a grid that depends on the stream count, the primary
 * feed's shape and the screen orientation. It draws remote streams and the local camera preview on
 * those layers, and it encodes the preview to H.264 for the native send calls. Session callbacks
 * bind stream IDs to layers through three shared mapping arrays. initViews then inflates a new
 * grid through setVideoLayoutModeForView and moves the existing layers into its slots.
 * startCameraAndEncoder opens the camera and starts an encoder thread, and onPreviewFrame hands
 * that thread the newest frame through m_FramesToEncode under the thread object's monitor.
 * stopCameraAndEncoder clears inPreview, joins the thread and only then releases the camera.
 */
package com.solrito.slingshot.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solrito.slingshot.MainActivity;
import com.solrito.slingshot.R;
import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.network.SlingShotController;
import com.solrito.slingshot.uicallbacks.CameraChangeListener;
import com.solrito.slingshot.uicallbacks.SlingshotCameraListener;
import com.solrito.slingshot.uicallbacks.SlingshotVideoListener;
import com.solrito.slingshot.uicallbacks.VideoStreamHoldListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the camera's PreviewCallback and as the session's camera-change and hold listener. Hold
 * events are posted to the UI thread. Camera-change events call switchCamera directly on whatever
 * thread delivers them.
 */
public class SSVideoLayoutView extends LinearLayout implements
		PreviewCallback, CameraChangeListener, VideoStreamHoldListener {
	public SSVideoLayoutView getSSVideoLayoutView() {
		return this;
	}

	private static final int RCStreamingConnectionQualityTypeNone = 0;
	private static final int RCStreamingConnectionQualityTypeTurtle = 1;
	private static final int RCStreamingConnectionQualityTypeVeryLow = 2;
	private static final int RCStreamingConnectionQualityTypeLow = 3;
	private static final int RCStreamingConnectionQualityTypeMedium = 4;
	private static final int RCStreamingConnectionQualityTypeHigh = 5;
	private static final int RCStreamingConnectionQualityTypeVeryHigh = 6;

	private SlingShotController uc;
	private Context mContext;
	private Display mDisplay;
	private LayoutInflater layoutInflater;
	/**
	 * Holds the mode last passed to setVideoLayoutModeForView. It starts as single, but nothing is
	 * inflated until the first initViews call.
	 */
	public int videoLayoutMode = VIDEO_LAYOUT_MODE_SINGLE;
	OrientationEventListener m_OrientationListener;
	/**
	 * NONE is 99, outside the 0 to 18 range of the other modes. Each mode selects exactly one
	 * layout resource in setVideoLayoutModeForView. initViews picks NONE, SINGLE, both two-up
	 * modes, THREE_UP_HORIZONTAL and the condensed three-, four-, five- and six-up modes.
	 */
	public static final int VIDEO_LAYOUT_MODE_NONE = 99;
	public static final int VIDEO_LAYOUT_MODE_SINGLE = 0;
	public static final int VIDEO_LAYOUT_MODE_TWO_UP_HORIZONTAL = 1;
	public static final int VIDEO_LAYOUT_MODE_TWO_UP_VERTICAL = 2;
	public static final int VIDEO_LAYOUT_MODE_THREE_UP_HORIZONTAL_CONDENSED = 3;
	public static final int VIDEO_LAYOUT_MODE_THREE_UP_VERTICAL_CONDENSED = 4;
	public static final int VIDEO_LAYOUT_MODE_THREE_UP_HORIZONTAL = 5;
	public static final int VIDEO_LAYOUT_MODE_THREE_UP_VERTICAL = 6;
	public static final int VIDEO_LAYOUT_MODE_FOUR_UP_VERTICAL_CONDENSED = 7;
	public static final int VIDEO_LAYOUT_MODE_FOUR_UP_HORIZONTAL_CONDENSED = 8;
	public static final int VIDEO_LAYOUT_MODE_FOUR_UP_HORIZONTAL = 9;
	public static final int VIDEO_LAYOUT_MODE_FOUR_UP_VERTICAL = 10;
	public static final int VIDEO_LAYOUT_MODE_FIVE_UP_HORIZONTAL_CONDENSED = 11;
	public static final int VIDEO_LAYOUT_MODE_FIVE_UP_VERTICAL_CONDENSED = 12;
	public static final int VIDEO_LAYOUT_MODE_FIVE_UP_VERTICAL = 13;
	public static final int VIDEO_LAYOUT_MODE_FIVE_UP_HORIZONTAL = 14;
	public static final int VIDEO_LAYOUT_MODE_SIX_UP_HORIZONTAL_CONDENSED = 15;
	public static final int VIDEO_LAYOUT_MODE_SIX_UP_VERTICAL_CONDENSED = 16;
	public static final int VIDEO_LAYOUT_MODE_SIX_UP_VERTICAL = 17;
	public static final int VIDEO_LAYOUT_MODE_SIX_UP_HORIZONTAL = 18;

	VideoFeed[] videoFeedsArray;
	/**
	 * viewForLayout is the root of the currently inflated grid and is a child of this view. Slot
	 * placeholders are looked up in it by R.id.videoLayout1 to videoLayout6, and each mode change
	 * detaches it and replaces it.
	 */
	private View viewForLayout, primaryView;
	/**
	 * The six layers are numbered 1 to 6 by layerForIndex, setLayerForIndex and indexForLayer.
	 * Each stays null until initViews first finds its slot in an inflated layout. After that the
	 * same object is kept and moved from layout to layout.
	 */
	private SlingshotGLLayer mGLView1 = null, mGLView2 = null, mGLView3 = null,
			mGLView4 = null, mGLView5 = null, mGLView6 = null;
	/**
	 * Holds defaults until videoQualityDidChange supplies JSON. startCameraAndEncoder reads it
	 * once per start, so a change takes effect at the next camera start.
	 */
	private QualitySettings mQualitySettings = null;
	private SlingshotVideoListener videoListener;
	/**
	 * While true, onPreviewFrame still queues frames for encoding but stops uploading them to the
	 * preview layer.
	 */
	boolean selfIsHeld = false;
	JSONObject qualitySettings;

	/**
	 * Both are computed in startCameraAndEncoder before the encoder thread starts, and that thread
	 * reads them for the frame rate, key-frame interval and bitrate.
	 */
	private int mMaxFPS = 0, mKeyFrameInterval = 0;
	/**
	 * True when the primary layer's aspect ratio is above 1. initViews uses it to choose among the
	 * three-up and four-up variants. The primary tap handler and videoStreamsDidChange update it.
	 */
	boolean horizontal = false;
	/**
	 * Counts the remote active streams plus one for the local preview while it is bound to a
	 * layer. initViews reads it to choose both the mode and how many slots to fill.
	 */
	public int numberOfStreams = 0;
	boolean layoutIsDirty = false;
	/**
	 * Keeps the stream ID array from the latest videoStreamsDidChange, so index i lines up with
	 * that call's feed width, height, orientation and lock arrays.
	 */
	private int[] srpStreamIDs = null;
	/**
	 * Bookkeeping for the six GL layers: which layer sits in which layout
	 * slot, and which stream is shown on which layer.
	 */
	private int[] viewID2GLViewID = { 1, 2, 3, 4, 5, 6 }, // layout slot -> GL layer (1-based)
			streamIDtoGLViewID = { -1, -1, -1, -1, -1, -1, -1, -1 }, // stream -> GL layer (0-based)
			GLviewIDtoStreamID = { -1, -1, -1, -1, -1, -1, -1, -1 }; // GL layer (0-based) -> stream
	/**
	 * The local camera uses stream ID 7, one past the remote IDs 0 to 6 that videoStreamsDidChange
	 * scans. kMaxStreamIDs, which is 8, sizes heldMap and bounds isStreamIDInRange.
	 */
	private final int kPreviewStreamID = 7;
	private final int kMaxStreamIDs = kPreviewStreamID + 1;
	/**
	 * kMaxViews is the number of layers and layout slots that fillEmptyViews walks.
	 */
	private final int kMaxViews = 6;
	/**
	 * Holds the per-stream hold flag, indexed by stream ID. Single-stream hold events set it, the
	 * end of an all-streams hold reapplies it, and it is cleared when a remote stream leaves.
	 */
	private boolean[] heldMap = new boolean[kMaxStreamIDs];
	/**
	 * The codec is created, recreated and released only inside the encoder thread's run method.
	 */
	MediaCodec mMediaCodec;
	Camera camera;
	/**
	 * Holds at most one frame, because onPreviewFrame clears it before adding. It is guarded by
	 * m_EncoderThread's monitor and is null whenever preview is stopped.
	 */
	List<byte[]> m_FramesToEncode = null;
	Thread m_EncoderThread;
	/**
	 * Set to true before the encoder thread starts and to false in stopCameraAndEncoder. The
	 * encoder loop checks it before each wait, so clearing it ends the loop at the next wake.
	 */
	public boolean inPreview = false;
	/**
	 * Set by the long-press handler. While it is true, initViews always picks the single layout
	 * and enables pinch zoom on slot 1.
	 */
	boolean primaryIsFullscreen = false;
	/**
	 * Holds the preview size the camera actually accepted, read back after setParameters.
	 * onPreviewFrame uses it to compute plane strides.
	 */
	int m_CaptureWidth = 0, m_CaptureHeight = 0, wrap = 0;
	/**
	 * Holds the Y, U and V buffers in that order for uploadFrame. They are reallocated on each
	 * camera start to fit the new preview size.
	 */
	ByteBuffer[] previewPlanes = new ByteBuffer[3];
	ByteBuffer previewBufferY = null, previewBufferU = null,
			previewBufferV = null;
	/**
	 * switchCamera toggles it. It also selects the orientation codes in onPreviewFrame and in the
	 * encoder loop, because front and back cameras map differently.
	 */
	int m_PreferredCameraFacing = CameraInfo.CAMERA_FACING_FRONT;
	/**
	 * Set by keyframeRequested, or by an orientation change once codec config has been sent. The
	 * encoder loop reacts by recreating the codec before the next frame.
	 */
	boolean m_wantsKeyframe = false;
	/**
	 * m_lastOrientation caches the last display-derived orientation. m_lastSensorOrientation is
	 * the last 90-degree sensor bucket. m_orientationIsDirty counts how many more
	 * getScreenOrientation calls read the display before the cache is returned. The starting value
	 * of 2 makes the first two calls read the display.
	 */
	private int m_lastOrientation=-1,m_lastSensorOrientation=0,m_orientationIsDirty=2; //used to make orientation detection jitter free
	String streamsInUse = "";
    int primaryFeedId = 0;
	/**
	 * Gives the camera a preview target that is never shown. The frames reach the screen through
	 * onPreviewFrame and uploadFrame instead.
	 */
	SurfaceTexture m_cameraPreviewSurfaceTexture = null;

	/**
	 * All three constructors finish in init, which casts the context to Activity to reach the
	 * display, so the view must be created with an Activity context.
	 */
	public SSVideoLayoutView(Context context) {
		super(context);
		init(context);
	}

	public SSVideoLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SSVideoLayoutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Takes a 1-based index. Any other value gives null. The mapping arrays hold 0-based layer
	 * IDs, so callers add 1 before calling.
	 */
	private SlingshotGLLayer layerForIndex(int idx) {
		SlingshotGLLayer handle = null;
		switch (idx) {
		case 1:
			handle = mGLView1;
			break;
		case 2:
			handle = mGLView2;
			break;
		case 3:
			handle = mGLView3;
			break;
		case 4:
			handle = mGLView4;
			break;
		case 5:
			handle = mGLView5;
			break;
		case 6:
			handle = mGLView6;
			break;
		}
		return handle;
	}

	/**
	 * Indexes outside 1 to 6 are ignored without error.
	 */
	private void setLayerForIndex(SlingshotGLLayer layer, int idx) {
		switch (idx) {
		case 1:
			mGLView1 = layer;
			break;
		case 2:
			mGLView2 = layer;
			break;
		case 3:
			mGLView3 = layer;
			break;
		case 4:
			mGLView4 = layer;
			break;
		case 5:
			mGLView5 = layer;
			break;
		case 6:
			mGLView6 = layer;
			break;
		}
	}

	/**
	 * Matches by reference and the first match wins. It returns 0 when no field matches, never -1.
	 */
	private int indexForLayer(SlingshotGLLayer layer) {
		int idx = 0;
		if (layer == mGLView1) {
			idx = 1;
		} else if (layer == mGLView2) {
			idx = 2;
		} else if (layer == mGLView3) {
			idx = 3;
		} else if (layer == mGLView4) {
			idx = 4;
		} else if (layer == mGLView5) {
			idx = 5;
		} else if (layer == mGLView6) {
			idx = 6;
		}
		return idx;
	}

	/**
	 * When the counter is positive, it reads the display rotation and size, decides whether the
	 * natural orientation is portrait, maps the pair to an ActivityInfo constant, caches the
	 * result and decrements the counter. Otherwise it returns the cache, which still starts at -1
	 * if the display was never read.
	 */
	private int getScreenOrientation() {

		if (m_orientationIsDirty <= 0) //Disable Orientation change chatter made by the MainActivity configuration callback.
								 //We don't need to ask for ScreenOrientation every time for it.
		{
			return m_lastOrientation;
		} else {
			int rotation = mDisplay.getRotation();

			DisplayMetrics dm = new DisplayMetrics();
			mDisplay.getMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			int orientation;
			// if the device's natural orientation is portrait:
			if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
					&& height > width
					|| (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
					&& width > height) {
				// Reaching this branch means a tall screen at rotation 0 or 180, or a wide screen
				// at 90 or 270, so the device is portrait-natural. For example, such a phone at
				// ROTATION_90 gives LANDSCAPE.
				switch (rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_180:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				case Surface.ROTATION_270:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				default:
					Log.e("SlingShot",
							"Unknown screen orientation. Defaulting to "
									+ "portrait.");
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				}
			}
			// if the device's natural orientation is landscape or if the device
			// is square:
			else {
				// Landscape-natural and square screens land here, because width equal to height
				// fails both tests. For example, a tablet at ROTATION_90 gives REVERSE_PORTRAIT.
				switch (rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				case Surface.ROTATION_180:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				case Surface.ROTATION_270:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				default:
					Log.e("SlingShot",
							"Unknown screen orientation. Defaulting to "
									+ "landscape.");
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				}
			}
			// After the sensor listener sets the counter to 10, the next ten queries read the
			// display again. Later queries return this cached value until the bucket changes
			// again.
			m_lastOrientation = orientation;
			m_orientationIsDirty--;
			return orientation;
		}
	}

	/**
	 * Caches the controller, the inflater and the display, then enables a sensor listener that
	 * re-arms display reads whenever the device crosses into another 90-degree bucket.
	 */
	public void init(Context c) {
		this.mContext = c;
		this.mQualitySettings = new QualitySettings();
		uc = SlingShotController.getInstance(mContext);
		layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDisplay = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay();
		m_OrientationListener = new OrientationEventListener(mContext,
				SensorManager.SENSOR_DELAY_NORMAL) {

			@Override
			public void onOrientationChanged(int orientation) {
				// Maps sensor degrees divided by 15 (index 0 to 23) to buckets. Indexes 3 to 8 (45
				// to 134 degrees) give 90, 9 to 14 give 180 and 15 to 20 give 270. The remaining
				// indexes, covering 0 to 44 and 315 to 359 degrees, stay 0. For example, 100
				// degrees gives index 6, which is 90.
				int Orientations[] = new int[24];

				Orientations[3] = 90;
				Orientations[4] = 90;
				Orientations[5] = 90;
				Orientations[6] = 90;
				Orientations[7] = 90;
				Orientations[8] = 90;
				Orientations[9] = 180;
				Orientations[10] = 180;
				Orientations[11] = 180;
				Orientations[12] = 180;
				Orientations[13] = 180;
				Orientations[14] = 180;
				Orientations[15] = 270;
				Orientations[16] = 270;
				Orientations[17] = 270;
				Orientations[18] = 270;
				Orientations[19] = 270;
				Orientations[20] = 270;

				// ORIENTATION_UNKNOWN is -1, which would give a negative index, so those events
				// are skipped.
				if (orientation != ORIENTATION_UNKNOWN) {
					int r = Orientations[orientation / 15];

					// Only a change of bucket re-arms the counter. Small wobbles inside one bucket
					// never trigger display reads.
					if (r != m_lastSensorOrientation) {
						m_lastSensorOrientation = r;
						m_orientationIsDirty = 10; //re-read the display rotation for the next 10 queries
					}
				}
			}
		};
		m_OrientationListener.enable();
	}

	/**
	 * Left empty. prepareVideoLayoutViewForSession calls it after registering the listeners.
	 */
	public void initStreams() {

	}

	/**
	 * Picks a mode, which reinflates the grid, then fills slots 1 to numberOfStreams. The first
	 * time a slot is seen, its placeholder becomes layer N and gets the tap and long-press
	 * listeners. On later calls, the layer recorded for that slot in viewID2GLViewID replaces the
	 * fresh placeholder. For example, three streams with a portrait-shaped primary on a landscape
	 * phone give THREE_UP_VERTICAL_CONDENSED.
	 */
	public void initViews() {
		if (this.numberOfStreams == 0) {
			setVideoLayoutModeForView(VIDEO_LAYOUT_MODE_NONE);
		} else {
			// Fullscreen wins over the stream count. Two, five and six or more streams depend only
			// on phone orientation. Four streams depend only on the primary feed's shape. Three
			// streams depend on both.
			if (numberOfStreams == 1 || primaryIsFullscreen) {
				setVideoLayoutModeForView(VIDEO_LAYOUT_MODE_SINGLE);
			} else if (numberOfStreams == 2) {
				if (isPhoneHorizontal()) {
					Log.d("SlingShot", "VIDEO_LAYOUT_MODE_TWO_UP_HORIZONTAL");
					setVideoLayoutModeForView(VIDEO_LAYOUT_MODE_TWO_UP_HORIZONTAL);
				} else {
					Log.d("SlingShot", "VIDEO_LAYOUT_MODE_TWO_UP_VERTICAL");
					setVideoLayoutModeForView(VIDEO_LAYOUT_MODE_TWO_UP_VERTICAL);
				}
			} else if (numberOfStreams == 3) {
				if (!horizontal) {
					if (isPhoneHorizontal()) {
						Log.d("SlingShot",
								"VIDEO_LAYOUT_MODE_THREE_UP_VERTICAL_CONDENSED");
						setVideoLayoutModeForView(VIDEO_LAYOUT_MODE_THREE_UP_VERTICAL_CONDENSED);
					} else {
						Log.d("SlingShot",
								"VIDEO_LAYOUT_MODE_THREE_UP_HORIZONTAL_CONDENSED");
						setVideoLayoutModeForView(VIDEO_LAYOUT_MODE_THREE_UP_HORIZONTAL_CONDENSED);
					}
				} else {
					if (isPhoneHorizontal()) {
						Log.d("SlingShot", "VIDEO_LAYOUT_MODE_THREE_UP_HORIZONTAL");
						setVideoLayoutModeForView(VIDEO_LAYOUT_MODE_THREE_UP_HORIZONTAL);
					} else {
						Log.d("SlingShot",
								"VIDEO_LAYOUT_MODE_THREE_UP_VERTICAL_CONDENSED");
						setVideoLayoutModeForView(VIDEO_LAYOUT_MODE_THREE_UP_VERTICAL_CONDENSED);
					}
				}
			} else if (numberOfStreams == 4) {
				if (!horizontal) {
					Log.d("SlingShot",
							"VIDEO_LAYOUT_MODE_FOUR_UP_HORIZONTAL_CONDENSED");
					setVideoLayoutModeForView(VIDEO_LAYOUT_MODE_FOUR_UP_HORIZONTAL_CONDENSED);
				} else {
					Log.d("SlingShot",
							"VIDEO_LAYOUT_MODE_FOUR_UP_VERTICAL_CONDENSED");
					setVideoLayoutModeForView(VIDEO_LAYOUT_MODE_FOUR_UP_VERTICAL_CONDENSED);
				}
			} else if (numberOfStreams == 5) {
				if (isPhoneHorizontal()) {
                    setVideoLayoutModeForView(VIDEO_LAYOUT_MODE_FIVE_UP_HORIZONTAL_CONDENSED);
				} else {
                    setVideoLayoutModeForView(VIDEO_LAYOUT_MODE_FIVE_UP_VERTICAL_CONDENSED);
                }
			} else if (numberOfStreams >= 6) {
				if (isPhoneHorizontal()) {
                    setVideoLayoutModeForView(VIDEO_LAYOUT_MODE_SIX_UP_HORIZONTAL_CONDENSED);
				} else {
                    setVideoLayoutModeForView(VIDEO_LAYOUT_MODE_SIX_UP_VERTICAL_CONDENSED);
				}

			}
		}
		// Tapping a non-primary layer trades places with the primary. The slot entries in
		// viewID2GLViewID and the on-screen positions are swapped, but stream bindings are left
		// alone. For example, tapping layer 3 with slots {1,2,3,...} gives {3,2,1,...}. If the new
		// primary's shape flips the horizontal flag, the grid is rebuilt.
		OnClickListener primaryTap = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v != layerForIndex(viewID2GLViewID[0])) {
					int indexOfPrimaryGLView = viewID2GLViewID[0];
					SlingshotGLLayer primary = layerForIndex(indexOfPrimaryGLView);
					int ourIdx = indexForLayer((SlingshotGLLayer) v);
					for (int i = 0; i < (viewID2GLViewID.length); i++) {
						if (viewID2GLViewID[i] == ourIdx) {
							viewID2GLViewID[i] = viewID2GLViewID[0];
							viewID2GLViewID[0] = ourIdx;
							swapViewForView(primary,
									(SlingshotGLLayer) v);
							primary.requestLayout();
							if (v != null) {
								v.requestLayout();
							}

							boolean oldh = horizontal;
							if ((((SlingshotGLLayer) v)).getAspectRatio() > 1) {
								horizontal = true;
							} else {
								horizontal = false;
							}
							if (horizontal != oldh) {
								initViews();
							}
							break;
						}
					}
				}
			}
		};

		// The first long press hides the controls, inflates the single layout and moves the
		// pressed layer into slot 1 with pinch zoom. The next long press restores the controls and
		// rebuilds the grid. viewID2GLViewID is not changed, so every layer returns to its own
		// slot.
		OnLongClickListener longPress = new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				if (indexForLayer(((SlingshotGLLayer) arg0)) != -1) {
					if (!primaryIsFullscreen) { // show the pressed view fullscreen
						((MainActivity) mContext).hideControlLayoutsVideoLayout();
						setVideoLayoutModeForView(VIDEO_LAYOUT_MODE_SINGLE);
						SlingshotGLLayer newView = (SlingshotGLLayer) viewForLayout
								.findViewById(R.id.videoLayout1);
						swapOutViewForView(newView, (SlingshotGLLayer) arg0);
						((SlingshotGLLayer) arg0).setPinchZoomEnabled(true);
						primaryIsFullscreen = true;

					} else { // here we move back to multiscreen layout
						((MainActivity) mContext).showControlLayoutsVideoLayout();
						primaryIsFullscreen = false;
						initViews();
					}

					return true;
				}
				return false;
			}
		};

		SlingshotGLLayer newView;
		SlingshotGLLayer current;
		if (this.numberOfStreams >= 1) {
			newView = (SlingshotGLLayer) viewForLayout
					.findViewById(R.id.videoLayout1);
			// Layouts with fewer slots than streams have no placeholder for the extra ids, as when
			// a single layout is used in fullscreen. The null checks skip those slots.
			if (newView != null) {

				current = layerForIndex(viewID2GLViewID[0]);
				if (current == null) {
					setLayerForIndex(newView, 1);
					newView.setOnClickListener(primaryTap);
					newView.setOnLongClickListener(longPress);
					newView.setId(0);
					// Slot 1 allows pinch zoom when it is the only stream or in fullscreen. The
					// other slots allow it only in fullscreen.
					newView.setPinchZoomEnabled(primaryIsFullscreen || numberOfStreams == 1);

				} else {
					current.setId(0);
					current.setPinchZoomEnabled(primaryIsFullscreen || numberOfStreams == 1);
					swapOutViewForView(newView, current);
				}
			}
		}

		if (this.numberOfStreams >= 2) {
			newView = (SlingshotGLLayer) viewForLayout
					.findViewById(R.id.videoLayout2);
            if (newView != null)
            {
                current = layerForIndex(viewID2GLViewID[1]);
                if (current == null) {
                    setLayerForIndex(newView, 2);
                    newView.setOnClickListener(primaryTap);
                    newView.setOnLongClickListener(longPress);
                    newView.setId(0);
                    newView.setPinchZoomEnabled(primaryIsFullscreen);

                } else {
                    current.setId(0);
                    current.setPinchZoomEnabled(primaryIsFullscreen);

                    swapOutViewForView(newView, current);
                }
            }
		}
		if (this.numberOfStreams >= 3) {
			newView = (SlingshotGLLayer) viewForLayout
					.findViewById(R.id.videoLayout3);
            if (newView != null)
            {
                current = layerForIndex(viewID2GLViewID[2]);
                if (current == null) {
                    setLayerForIndex(newView, 3);
                    newView.setOnClickListener(primaryTap);
                    newView.setOnLongClickListener(longPress);
                    newView.setId(0);
                    newView.setPinchZoomEnabled(primaryIsFullscreen);

                } else {
                    current.setId(0);

                    current.setPinchZoomEnabled(primaryIsFullscreen);

                    swapOutViewForView(newView, current);
                }
            }
		}

		if (this.numberOfStreams >= 4) {
			newView = (SlingshotGLLayer) viewForLayout
					.findViewById(R.id.videoLayout4);
            if (newView != null)
            {
                current = layerForIndex(viewID2GLViewID[3]);
                if (current == null) {
                    setLayerForIndex(newView, 4);
                    newView.setOnClickListener(primaryTap);
                    newView.setOnLongClickListener(longPress);
                    newView.setId(0);
                    newView.setPinchZoomEnabled(primaryIsFullscreen);

                } else {
                    current.setId(0);
                    current.setPinchZoomEnabled(primaryIsFullscreen);

                    swapOutViewForView(newView, current);
                }
            }
		}
		if (this.numberOfStreams >= 5) {
			newView = (SlingshotGLLayer) viewForLayout
					.findViewById(R.id.videoLayout5);
            if (newView != null)
            {
                current = layerForIndex(viewID2GLViewID[4]);
                if (current == null) {
                    setLayerForIndex(newView, 5);
                    newView.setOnClickListener(primaryTap);
                    newView.setOnLongClickListener(longPress);
                    newView.setId(0);
                    newView.setPinchZoomEnabled(primaryIsFullscreen);
                } else {
                    current.setId(0);
                    current.setPinchZoomEnabled(primaryIsFullscreen);

                    swapOutViewForView(newView, current);
                }
            }
		}
		if (this.numberOfStreams >= 6) {
			newView = (SlingshotGLLayer) viewForLayout
					.findViewById(R.id.videoLayout6);
            if (newView != null)
            {
                current = layerForIndex(viewID2GLViewID[5]);
                if (current == null) {
                    setLayerForIndex(newView, 6);
                    newView.setOnClickListener(primaryTap);
                    newView.setOnLongClickListener(longPress);
                    newView.setId(0);
                    newView.setPinchZoomEnabled(primaryIsFullscreen);
                } else {
                    current.setId(0);
                    current.setPinchZoomEnabled(primaryIsFullscreen);
                    swapOutViewForView(newView, current);
                }
            }
		}
	}

	/**
	 * Puts mView2 where the placeholder mView1 sits, taking its layout params and child index, and
	 * drops mView1. mView2 is detached from any old parent first. beginSwap and endSwap bracket
	 * the detach and attach on both views. mView1 must have a parent, and a null argument makes
	 * the call a no-op.
	 */
	public void swapOutViewForView(SlingshotGLLayer mView1,
			SlingshotGLLayer mView2) {
		if (mView1 == null || mView2 == null)
			return;
		ViewGroup parent1 = ((ViewGroup) mView1.getParent());
		int idx = parent1.indexOfChild(mView1);
		ViewGroup parent2 = ((ViewGroup) mView2.getParent());
		// The params are copied before mView1 is removed so that mView2 takes over the slot's size
		// and weight.
		mView2.setLayoutParams(mView1.getLayoutParams());
		mView2.beginSwap();
		mView1.beginSwap();
		if (parent2 != null) {
			parent2.removeView(mView2);
			parent2.requestLayout();
		}
		parent1.removeView(mView1);
		parent1.addView(mView2, idx);
		mView2.endSwap();
		mView1.endSwap();
		parent1.requestLayout();

	}

	/**
	 * Exchanges the layout params and positions of two attached layers, including two in the same
	 * parent. For example, in [A,B,C], swapping A and C removes A to leave [B,C], removes C at
	 * index 1 and puts A there to give [B,A], then inserts C at index 0 to give [C,B,A]. mView1 is
	 * expected to have a parent, because it is used after the second parent is handled.
	 */
	public void swapViewForView(SlingshotGLLayer mView1,
			SlingshotGLLayer mView2) {
		if (mView1 == null || mView2 == null)
			return;
		ViewGroup.LayoutParams oldParams = mView1.getLayoutParams();
		mView1.setLayoutParams(mView2.getLayoutParams());
		mView2.setLayoutParams(oldParams);
		mView1.beginSwap();
		mView2.beginSwap();
		ViewGroup parent1 = ((ViewGroup) mView1.getParent());
		int idx = 0;
		if (parent1 != null) {
			idx = parent1.indexOfChild(mView1);
			parent1.removeViewAt(idx);
		}
		ViewGroup parent2 = ((ViewGroup) mView2.getParent());
		if (parent2 != null) {
			int idx2 = parent2.indexOfChild(mView2);
			parent2.removeView(mView2);
			parent2.addView(mView1, idx2);
			parent2.requestLayout();
		}
		parent1.addView(mView2, idx);

		parent1.requestLayout();
		mView1.endSwap();
		mView2.endSwap();


	}

	/**
	 * getScreenOrientation can be called twice here, and each call may use up one display read.
	 * When the first call returns LANDSCAPE, the second call is skipped.
	 */
	public boolean isPhoneHorizontal() {
		return (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	}

	/**
	 * Sets the counter to 0 and the cache from newConfig, so every orientation query during this
	 * initViews returns that value. Reverse orientations collapse to LANDSCAPE or PORTRAIT here.
	 * Afterwards the counter is reset to 2 so the next two queries read the real display rotation.
	 * Portrait shows the title bar, and landscape hides it except on tablets.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		m_orientationIsDirty=0;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			m_lastOrientation=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

		} else {
			m_lastOrientation=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		this.initViews();

		m_orientationIsDirty=2;
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			((MainActivity) mContext).showSessionTitleBar();
		}else if (!getResources().getBoolean(R.bool.isTablet)){
			((MainActivity) mContext).hideSessionTitleBar();
		}

	}

	/**
	 * Detaches the current grid, with the layers still inside it, between beginSwap and endSwap on
	 * each existing layer. It then inflates the mode's resource with this as the params parent,
	 * without attaching, and adds it as a child. An unknown mode adds nothing and leaves
	 * viewForLayout pointing at the detached grid.
	 */
	public void setVideoLayoutModeForView(int layoutMode) {
		this.videoLayoutMode = layoutMode;
		if (this.viewForLayout != null) {
			if (this.mGLView1 != null) {
				this.mGLView1.beginSwap();
			}
			if (this.mGLView2 != null) {
				this.mGLView2.beginSwap();
			}
			if (this.mGLView3 != null) {
				this.mGLView3.beginSwap();
			}
			if (this.mGLView4 != null) {
				this.mGLView4.beginSwap();
			}
			if (this.mGLView5 != null) {
				this.mGLView5.beginSwap();
			}
			if (this.mGLView6 != null) {
				this.mGLView6.beginSwap();
			}
            ((ViewGroup)(this.viewForLayout.getParent())).removeView(this.viewForLayout);

			// endSwap runs in the reverse order of the beginSwap calls above.
			if (this.mGLView6 != null) {
				this.mGLView6.endSwap();
			}
			if (this.mGLView5 != null) {
				this.mGLView5.endSwap();
			}
			if (this.mGLView4 != null) {
				this.mGLView4.endSwap();
			}
			if (this.mGLView3 != null) {
				this.mGLView3.endSwap();
			}
			if (this.mGLView2 != null) {
				this.mGLView2.endSwap();
			}
			if (this.mGLView1 != null) {
				this.mGLView1.endSwap();
			}
		}

		switch (videoLayoutMode) {
		case VIDEO_LAYOUT_MODE_SINGLE:
			viewForLayout = layoutInflater.inflate(
					R.layout.video_layout_mode_single, this, false);
			addView(viewForLayout);
			break;

		case VIDEO_LAYOUT_MODE_NONE:
			viewForLayout = layoutInflater.inflate(
					R.layout.video_layout_mode_none, this, false);
			addView(viewForLayout);
			break;
		case VIDEO_LAYOUT_MODE_TWO_UP_HORIZONTAL:
			viewForLayout = layoutInflater.inflate(
					R.layout.video_layout_mode_two_up_horizontal, this, false);
			addView(viewForLayout);
			break;
		case VIDEO_LAYOUT_MODE_TWO_UP_VERTICAL:
			viewForLayout = layoutInflater.inflate(
					R.layout.video_layout_mode_two_up_vertical, this, false);
			addView(viewForLayout);
			break;
		case VIDEO_LAYOUT_MODE_THREE_UP_HORIZONTAL_CONDENSED:
			viewForLayout = layoutInflater
					.inflate(
							R.layout.video_layout_mode_three_up_horizontal_condensed,
							this, false);
			addView(viewForLayout);
			break;
		case VIDEO_LAYOUT_MODE_THREE_UP_VERTICAL_CONDENSED:
			viewForLayout = layoutInflater
					.inflate(
							R.layout.video_layout_mode_three_up_vertical_condensed,
							this, false);
			addView(viewForLayout);
			break;
		case VIDEO_LAYOUT_MODE_THREE_UP_HORIZONTAL:
			viewForLayout = layoutInflater.inflate(
					R.layout.video_layout_mode_three_up_horizontal, this, false);
			addView(viewForLayout);
			break;
		case VIDEO_LAYOUT_MODE_THREE_UP_VERTICAL:
			viewForLayout = layoutInflater.inflate(
					R.layout.video_layout_mode_three_up_vertical, this, false);
			addView(viewForLayout);
			break;
		case VIDEO_LAYOUT_MODE_FOUR_UP_VERTICAL_CONDENSED:
			viewForLayout = layoutInflater.inflate(
					R.layout.video_layout_mode_four_up_vertical_condensed,
					this, false);
			addView(viewForLayout);
			break;
		case VIDEO_LAYOUT_MODE_FOUR_UP_HORIZONTAL_CONDENSED:
			viewForLayout = layoutInflater.inflate(
					R.layout.video_layout_mode_four_up_horizontal_condensed,
					this, false);
			addView(viewForLayout);
			break;
		case VIDEO_LAYOUT_MODE_FOUR_UP_HORIZONTAL:
			viewForLayout = layoutInflater.inflate(
					R.layout.video_layout_mode_four_up_horizontal, this, false);
			addView(viewForLayout);
			break;
		case VIDEO_LAYOUT_MODE_FOUR_UP_VERTICAL:
			viewForLayout = layoutInflater.inflate(
					R.layout.video_layout_mode_four_up_vertical, this, false);
			addView(viewForLayout);
			break;
		case VIDEO_LAYOUT_MODE_FIVE_UP_HORIZONTAL_CONDENSED:
			viewForLayout = layoutInflater
					.inflate(
							R.layout.video_layout_mode_five_up_horizontal_condensed,
							this, false);
			addView(viewForLayout);
			break;
		case VIDEO_LAYOUT_MODE_FIVE_UP_VERTICAL_CONDENSED:
			viewForLayout = layoutInflater
					.inflate(
							R.layout.video_layout_mode_five_up_vertical_condensed,
							this, false);
			addView(viewForLayout);
			break;
		case VIDEO_LAYOUT_MODE_FIVE_UP_VERTICAL:
			viewForLayout = layoutInflater.inflate(
					R.layout.video_layout_mode_five_up_vertical, this, false);
			addView(viewForLayout);
			break;
		case VIDEO_LAYOUT_MODE_FIVE_UP_HORIZONTAL:
			viewForLayout = layoutInflater.inflate(
					R.layout.video_layout_mode_five_up_horizontal, this, false);
			addView(viewForLayout);
			break;
		case VIDEO_LAYOUT_MODE_SIX_UP_HORIZONTAL_CONDENSED:
            viewForLayout = layoutInflater
                    .inflate(R.layout.video_layout_mode_six_up_horizontal_condensed,
                            this, false);
			addView(viewForLayout);
			break;
		case VIDEO_LAYOUT_MODE_SIX_UP_VERTICAL_CONDENSED:
            viewForLayout = layoutInflater
                    .inflate(R.layout.video_layout_mode_six_up_vertical_condensed,
                            this, false);
			addView(viewForLayout);
			break;
		case VIDEO_LAYOUT_MODE_SIX_UP_VERTICAL:
			viewForLayout = layoutInflater.inflate(
					R.layout.video_layout_mode_six_up_vertical, this, false);
			addView(viewForLayout);
			break;
		case VIDEO_LAYOUT_MODE_SIX_UP_HORIZONTAL:
			viewForLayout = layoutInflater.inflate(
					R.layout.video_layout_mode_six_up_horizontal, this, false);
			addView(viewForLayout);
			break;
		default:
			break;
		}

	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Only the newest frame is kept for the encoder. The list is cleared before adding, so
		// frames that arrive faster than they are encoded are dropped, not queued, and go back to
		// the camera. notify wakes the encoder thread waiting on the same monitor, which hands the
		// frame back to the camera once it is encoded.
		boolean queued = false;
		// With no encoder list or thread, for example after stop, the frame is only drawn and then
		// returned to the camera at the end of this method.
		if (m_FramesToEncode != null && m_EncoderThread != null) {
			synchronized ((m_EncoderThread)) {
				for (byte[] dropped : m_FramesToEncode) {
					camera.addCallbackBuffer(dropped);
				}
				queued = true;
				m_FramesToEncode.clear();
				m_FramesToEncode.add(data);
				m_EncoderThread.notify();
			}
		}
		// The preview layer exists only while stream 7 is bound to a layer. Without one, the frame
		// is still queued for encoding.
		SlingshotGLLayer view = this
				.GLViewForStreamID(kPreviewStreamID);
		if (view != null) {
			int screenOrientation = getScreenOrientation();
			//set orientation before frame upload
			if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				// Layer orientation codes differ by camera facing.
				if (m_PreferredCameraFacing == CameraInfo.CAMERA_FACING_FRONT)
					view.setOrientation(SlingshotGLLayer.RCPixelOrientationMirrored);
				else
					view.setOrientation(SlingshotGLLayer.RCPixelOrientationPortrait);
			} else if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
				if (m_PreferredCameraFacing == CameraInfo.CAMERA_FACING_FRONT)
					view.setOrientation(SlingshotGLLayer.RCPixelOrientationMirroredUpsideDown);
				else
					view.setOrientation(SlingshotGLLayer.RCPixelOrientationPortraitUpsideDown);

			} else if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				if (m_PreferredCameraFacing == CameraInfo.CAMERA_FACING_FRONT)
					view.setOrientation(SlingshotGLLayer.RCPixelOrientationLandscapeLeftMirrored);
				else
					view.setOrientation(SlingshotGLLayer.RCPixelOrientationLandscapeRight);
			} else if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
				if (m_PreferredCameraFacing == CameraInfo.CAMERA_FACING_FRONT)
					view.setOrientation(SlingshotGLLayer.RCPixelOrientationLandscapeRightMirrored);
				else
					view.setOrientation(SlingshotGLLayer.RCPixelOrientationLandscapeLeft);
			}
		}


		// Each stride is the row width rounded up to a multiple of 16. For 176x144, Y uses stride
		// 176 and each chroma plane uses (88+15)/16*16 = 96. The needed length is 176*144 +
		// 2*72*96 = 39168 bytes.
		if (view != null && !selfIsHeld) {
			int width = m_CaptureWidth, height = m_CaptureHeight;
			int stride = (width + 15) / 16 * 16, stride2 = (width / 2 + 15) / 16 * 16;
			int[] widths = { width, width / 2, width / 2 };
			int[] heights = { height, height / 2, height / 2 };
			int[] strides = { stride, stride2, stride2 };

			// A buffer shorter than the three padded planes is not uploaded, but it is still
			// handed back to the camera, below or by the encoder.
			if (data.length >= heights[0] * strides[0] + heights[1]
					* strides[1] + heights[2] * strides[2]) {
				// YV12: the V plane comes before the U plane
				System.arraycopy(data, 0, previewBufferY.array(), 0, heights[0]
						* strides[0]);
				System.arraycopy(data, heights[0] * strides[0],
						previewBufferV.array(), 0, heights[1]
								* strides[1]);

				System.arraycopy(data, heights[0] * strides[0] + heights[1]
						* strides[1], previewBufferU.array(), 0,
						heights[2] * strides[2]);
				view.uploadFrame(previewPlanes, widths, heights,
						strides, false);
			}
		}

		// A frame placed in the queue is returned by the encoder thread after encoding, or by the
		// next callback if it is dropped. Returning it here as well would hand the same array to
		// the camera twice.
		if (!queued) {
			camera.addCallbackBuffer(data);
		}
	}

	/**
	 * Needs a non-null codec info. Codecs whose name matches the tested prefix get semi-planar
	 * without querying. The rest get the first planar or semi-planar entry in their capability
	 * list, or 0 if the list has neither.
	 */
	public static int EncoderFindColorFormat(MediaCodecInfo mMediaCodecInfo,
			String MIME_TYPE) {
		MediaCodecInfo.CodecCapabilities capabilities = null;
		int CodecColorToUse = 0;

		if (mMediaCodecInfo.getName().contains("OMX.qcom.video")) {
			return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
		} else {
			capabilities = mMediaCodecInfo.getCapabilitiesForType(MIME_TYPE);
			for (int i = 0; i < capabilities.colorFormats.length; i++) {
				int e = capabilities.colorFormats[i];
				Log.d("SlingShot",
						"Encoder supports color format " + Integer.toString(e));
				if (e == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
						|| e == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
					CodecColorToUse = e;
					break;
				}
			}

		}
		return CodecColorToUse;
	}

	// walks the codec list from the end, skipping a known-bad encoder and
	// using the software encoder only as a fallback
	public static MediaCodecInfo EncoderSelectCodec(String mimeType) {
		// Scans from the last index down. A match on the first tested prefix is taken only if
		// nothing is chosen yet, and any other OMX name overwrites the choice. The result is the
		// lowest-indexed other OMX encoder, else the highest-indexed first-prefix one, else null.
		// For example, [0: OMX.google.x, 1: OMX.a.enc] gives 1. Names without OMX are ignored.
		int numCodecs = MediaCodecList.getCodecCount();
		int desired = -1;
		for (int i = numCodecs - 1; i >= 0; i--) {

			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (!codecInfo.isEncoder()) {
				continue;
			}

			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mimeType)) {
					Log.d("SlingShot",
							"H264 Codec " + Integer.toString(i) + ":"
									+ codecInfo.getName());
					if (codecInfo.getName().contains("OMX.SEC.avc.enc")) {
						Log.d("SlingShot",
								"Skipping buggy codec OMX.SEC.avc.enc");
					} else {
						if (codecInfo.getName().contains("OMX.google")) {
							if (desired == -1) {
								desired = i;
							}
						} else {
							if (codecInfo.getName().contains("OMX")) {
								desired = i;
							}
						}
						// Once a type matches, the remaining types of that codec are not checked.
						break;
					}
				}
			}
		}
		if (desired != -1) {
			MediaCodecInfo selectedCodec = MediaCodecList.getCodecInfoAt(desired);
			return selectedCodec;

		}
		return null;
	}

	/**
	 * preferredFacing is a CameraInfo facing value, 0 for back and 1 for front. The search
	 * stops at the first camera with that facing; otherwise the last camera whose info could be
	 * read is opened. Cameras whose info throws are skipped, and null is returned when none can be
	 * read.
	 */
	public Camera findCameraPrefering(int preferredFacing) {
		Camera cam = null;
		CameraInfo cameraInfo = new CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		int foundIdx = -1;
		if (cameraCount > 0) {
			for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
                try {
                    Camera.getCameraInfo(camIdx, cameraInfo);
                    foundIdx = camIdx;
                    if (cameraInfo.facing == preferredFacing) {
                        break;
                    }
                }catch (Exception ex){
                    Log.d("Slingshot", "Camera was busy. Skipping.");
                }
			}
		}
		// Camera.open can still throw, for example when another app holds the camera. Nothing here
		// catches it.
		if (foundIdx >= 0)
			cam = Camera.open(foundIdx);
		return cam;
	}

	public int getCameraCount() {
		return Camera.getNumberOfCameras();
	}

	/**
	 * Runs only while previewing and is a full stop and restart. The preview layer binding is
	 * released and taken again, the grid is rebuilt and a new encoder thread and codec are
	 * created. When preview is off, the facing stays as it is.
	 */
	public void switchCamera() {
		if (this.inPreview) {
			stopCameraAndEncoder();
			if (m_PreferredCameraFacing == CameraInfo.CAMERA_FACING_FRONT) {
				m_PreferredCameraFacing = CameraInfo.CAMERA_FACING_BACK;
			} else {
				m_PreferredCameraFacing = CameraInfo.CAMERA_FACING_FRONT;
			}
			startCameraAndEncoder();
		}
	}

	// Converts a YV12 camera frame into the encoder's planar or semi-planar layout
	public static byte[] SmartColorConvert(byte[] in, byte[] out, int srcfmt,
			int dstfmt, String codecName, int w, int h, int s1, int s2, int hs) {
		// Copies s1*h luma bytes, keeping the camera's row stride, while output chroma starts at
		// w*h. In the YV12 input, V comes first at ss and U second at ss + s2*h/2. Planar output
		// writes U and then V, each packed at w/2 per row. Semi-planar output interleaves U then V
		// in each row. The prefixed semi-planar case moves chroma by w*h % 2048 bytes, for example
		// 768 for 176x144 and 0 for 1280x720.
		int ss = s1 * h;
		System.arraycopy(in, 0, out, 0, ss);

		int outh = w * h;
                int outss = outh;
		if (codecName.contains("OMX.qcom")
				&& dstfmt == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
			outss = (w * h % 2048) + outss;
		}
		if (dstfmt == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
			for (int i = 0; i < h / 2; i++) {
				System.arraycopy(in, ss + s2 * h / 2 + i * s2, out, outh + i
						* w / 2, w / 2);
				System.arraycopy(in, ss + i * s2, out, outh + w / 2 * h
						/ 2 + i * w / 2, w / 2);
			}
		} else if (dstfmt == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        //write interleaved chroma planes
			for (int i = 0; i < h / 2 ; i++) {

                                //scanline start
				int dyuv = outss + (i * w);
                                // duv is the row in the first YV12 chroma plane (V), and dvv is
                                // the same row in the second plane (U). The even output byte gets
                                // U and the odd byte gets V.
                                int duv = ss + (i * s2);
                                int dvv = (i * s2) + ss + (h/2 * s2);
				for (int v = 0; v < w / 2 ; v++) {//loop columns
 				        out[(v*2) + dyuv ] = in[dvv+v];
					out[(v*2) + dyuv + 1 ] = in[duv+v];
				}
			}
		}
		return out;
	}

	/**
	 * Restarts preview if it is already running, then binds stream 7 to the lowest free layer.
	 * initViews runs with the raised count before the mapping is set, so the grid has the extra
	 * slot, and fillEmptyViews then packs the bound layers forward. If no layer is free, encoding
	 * still runs with nothing drawn. startPreview is the last step, so no callback can arrive
	 * before the buffers, planes and encoder thread exist.
	 */
	public void startCameraAndEncoder() {
		if (this.inPreview) {
			this.stopCameraAndEncoder();
		}
		this.inPreview = true;
		if(getCameraCount() > 1)
        {
            (((MainActivity) mContext)).showCameraSwitch();
        }

		int streamID = kPreviewStreamID;
		int glViewID = nextGLView();
		if(glViewID != -1)
		{
			numberOfStreams++;
			initViews();
			streamIDtoGLViewID[streamID] = glViewID;
			GLviewIDtoStreamID[glViewID] = streamID;
			fillEmptyViews();
		}

		camera = this.findCameraPrefering(m_PreferredCameraFacing);
		MediaCodecInfo mMediaCodecInfo = EncoderSelectCodec("video/avc");
		int colorFormat = EncoderFindColorFormat(mMediaCodecInfo,
				"video/avc");

		// Setup the Preview Camera
		Camera.Parameters params = camera.getParameters();

		List<int[]> frameRates = params.getSupportedPreviewFpsRange();
		// Among ranges whose maximum is within the quality limit and not below the best maximum so
		// far, this picks the one with the lowest minimum. If none qualifies, index 0 is used. The
		// ranges are in thousandths of a frame per second, the limit in frames per second.
		int foundMax = 0, foundMin = 100 * 1000, selectedFrameRateRange = 0;
		// The limit is scaled by 1000 to match the range units. With a 30 fps limit and ranges
		// [7000,15000] and [15000,30000], the second range is rejected despite its higher maximum.
		// Its minimum of 15000 is not below the 7000 already found, so a higher maximum wins only
		// when its minimum is also lower.
		int maxCameraFps = mQualitySettings.getCameraMaxFps();
		for (int i = 0; i < frameRates.size(); i++) {
			if (frameRates.get(i) != null
					& frameRates.get(i).length == 2) {
				Log.d("SlingShot", "Supported frame rate range: "
						+ Integer.toString(frameRates.get(i)[0]) + ":"
						+ Integer.toString(frameRates.get(i)[1]));
				if (frameRates.get(i)[1] <= maxCameraFps * 1000
						&& frameRates.get(i)[1] >= foundMax) {
					if (frameRates.get(i)[0] < foundMin) {
						foundMin = frameRates.get(i)[0];
						foundMax = frameRates.get(i)[1];
						selectedFrameRateRange = i;
					}
				}
			}
		}
		Log.d("SlingShot",
				"Selected: "
						+ Integer.toString(frameRates
								.get(selectedFrameRateRange)[0])
						+ ":"
						+ Integer.toString(frameRates
								.get(selectedFrameRateRange)[1]));

		params.setPreviewFormat(ImageFormat.YV12);
		params.setPreviewFpsRange(
				frameRates.get(selectedFrameRateRange)[0],
				frameRates.get(selectedFrameRateRange)[1]);
		params.setPreviewFrameRate(maxCameraFps);

		// Keeps the largest-area size with height at most the limit, width strictly below it and
		// area strictly below the megapixel limit. It falls back to 1280x720 when none fits. With
		// the default 2048 limits, 1920x1080 passes, but any 2048-wide size fails the strict width
		// test.
		Size wantSize = camera.new Size(1280, 720), mSize;
		int mTotalSize = 0;
		List<Size> previewSizes = params.getSupportedPreviewSizes();
		for (Size s : previewSizes) {
			mSize = s;
			if (mSize.height <= mQualitySettings.getCameraMaxHeight()
					&& mSize.width < mQualitySettings
							.getCameraMaxWidth()
					&& mSize.width * mSize.height < mQualitySettings
							.getCameraMaxMegapixels()) {
				if (mSize.width * mSize.height > mTotalSize) {
					wantSize = mSize;
					mTotalSize = mSize.width * mSize.height;
				}
			}
		}

		params.setPreviewSize(wantSize.width, wantSize.height);
		camera.setParameters(params);
		camera.setPreviewCallbackWithBuffer(this);
		// The size is read back after setParameters because the camera's accepted size, not the
		// requested one, determines the strides and buffer sizes.
		Size size = camera.getParameters().getPreviewSize();
		// For example, a range of 15000 to 30000 gives 30, which the default limit of 15 caps to
		// 15. The key-frame interval becomes 90/15 = 6 and is passed to MediaFormat as
		// KEY_I_FRAME_INTERVAL.
		mMaxFPS = (int) (frameRates.get(selectedFrameRateRange)[1] / 1000);
		if (mMaxFPS > maxCameraFps)
			mMaxFPS = maxCameraFps;
		mKeyFrameInterval = mQualitySettings
				.getCameraMaxkeyFrameInterval() / mMaxFPS;
		m_CaptureWidth = size.width;
		m_CaptureHeight = size.height;
		Log.d("Slingshot", "Selected keyframe interval "
				+ Integer.toString(mKeyFrameInterval));
		Log.d("Slingshot", "Selected dimensions "
				+ Integer.toString(m_CaptureWidth) + "x"
				+ Integer.toString(m_CaptureHeight));
		SlingshotGLLayer layer = GLViewForStreamID(streamID);
		if(layer!=null)
		{
			layer.setFeedDimensions(m_CaptureWidth, m_CaptureHeight,isPhoneHorizontal()? 0 : 7);
		}
		// huh is the full padded YV12 frame size: the Y plane plus two chroma planes of s2*h/2
		// each. Three buffers let the camera keep filling one while others are queued or being
		// encoded.
		int w = size.width, h = size.height, s1 = (w + 15) / 16 * 16,
				s2 = (w / 2 + 15) / 16 * 16, huh = s1 * h + s2
				* h / 2 * 2;
		camera.addCallbackBuffer(new byte[huh]);
		camera.addCallbackBuffer(new byte[huh]);
		camera.addCallbackBuffer(new byte[huh]);
		// These hold one frame's planes for upload. onPreviewFrame copies V before U out of the
		// YV12 data, but previewPlanes keeps Y, U, V order.
		previewBufferY = ByteBuffer.allocate(s1 * h);
		previewBufferU = ByteBuffer.allocate(s2 * h / 2);
		previewBufferV = ByteBuffer.allocate(s2 * h / 2);

		previewPlanes[0] = previewBufferY;
		previewPlanes[1] = previewBufferU;
		previewPlanes[2] = previewBufferV;
		// Create a SurfaceTexture for the camera to send preview to
		m_cameraPreviewSurfaceTexture = new SurfaceTexture(0);
		try {
			camera.setPreviewTexture(m_cameraPreviewSurfaceTexture);
		} catch (IOException e1) {
			Log.e("SlingShot", "Camera setPreviewTexture failed");
			e1.printStackTrace();
		}

		// The list and thread are created before startPreview, so the first preview callback
		// already finds them and queues its frame.
		m_FramesToEncode = new ArrayList<byte[]>();
		m_EncoderThread = new Thread(new Runnable() {


			@Override
			public void run() {
				try {
					// A failure to create the codec is rethrown unchecked, which ends this thread
					// before its loop starts.
					mMediaCodec = MediaCodec.createByCodecName(mMediaCodecInfo.getName());
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				int w = size.width, h = size.height, s1 = (w + 15) / 16 * 16, hs = (h + 15)
						/ 16 * 16;
				Log.d("SlingShot",
						"Encoder conversion details: w" + Integer.toString(w)
								+ "h" + Integer.toString(h) + "s"
								+ Integer.toString(s1) + "sz"
								+ Integer.toString(s2) + "hs"
								+ Integer.toString(hs));
				MediaFormat mediaFormat = MediaFormat
						.createVideoFormat("video/avc", size.width,
								size.height);

				// Each quality level scales w*h by fixed factors, and unknown levels keep 1000000.
				// For 1280x720 at level 0, 921600*0.49*1.024 gives 462422 bits per second before
				// the frame-rate scaling.
				int bitrateQualityFactor = 1000000;
				switch (mQualitySettings.getCameraQuality()) {
				case 0:
					bitrateQualityFactor = (int) (((double) w * (double) h
							* 1 * 0.49) * (1.024));
					break; // base quality
				case 1:
					bitrateQualityFactor = (int) (((double) w * (double) h
							* 0.5 * 0.33) * (1.024));
					break; // lowest quality
				case 2:
					bitrateQualityFactor = (int) (((double) w * (double) h
							* 1 * 0.43) * (1.024));
					break; // lower quality
				case 3:
					bitrateQualityFactor = (int) (((double) w * (double) h
							* 1 * 0.49) * (1.024));
					break; // normal quality
				case 4:
					bitrateQualityFactor = (int) (((double) w * (double) h
							* 2 * 0.40) * (1.024));
					break; // higher quality
				case 5:
					bitrateQualityFactor = (int) (((double) w * (double) h
							* 3 * 0.55) * (1.024));
					break; // highest quality
				case 6:
					bitrateQualityFactor = (int) (((double) w * (double) h
							* 4 * 0.55) * (1.024));
					break; // uncompressed quality
				}

				// The bitrate is scaled by mMaxFPS/15, so 15 fps leaves it unchanged and 30 fps
				// doubles it.
				bitrateQualityFactor = (int) ((double) bitrateQualityFactor * ((double) mMaxFPS / 15d));
				Log.d("SlingShot",
						"Computed bitrate "
								+ Integer.toString(bitrateQualityFactor));
				mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE,
						bitrateQualityFactor);
				mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE,
						mMaxFPS);
				mediaFormat.setInteger(
						MediaFormat.KEY_COLOR_FORMAT, colorFormat);
				mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,
						mKeyFrameInterval);

				mMediaCodec.configure(mediaFormat, null, null,
						MediaCodec.CONFIGURE_FLAG_ENCODE);
				mMediaCodec.start();
				byte[] input = null;
				MediaCodec.BufferInfo bufferInfo = null;
				// This padding must match the chroma offset SmartColorConvert uses for the same
				// codec and format, or the interleaved chroma would not fit. For 176x144, the
				// semi-planar buffer is 25344 + 12672 + 768 = 38784 bytes, and the planar buffer
				// is 38016.
				int padding = 0;
				if (mMediaCodecInfo.getName().contains("OMX.qcom")
						&& colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {

					padding = (w * h % 2048);
				}

				byte[] output;
				if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
					output = new byte[w * h + w / 2 * h / 2 * 2];
				} else {
					output = new byte[w * h + w * h / 2 + padding];
				}
				ByteBuffer[] inputBuffers = mMediaCodec
						.getInputBuffers();
				ByteBuffer[] outputBuffers = mMediaCodec
						.getOutputBuffers();
				bufferInfo = new MediaCodec.BufferInfo();

				int cntFrames = 0;
				int inputBufferIndex;
				byte[] outData = null;
				byte[] avcCodecAtomData=null;
				// oldOrientation starts at -1, so the first encoded frame always runs the
				// orientation block. At that point no codec config exists yet, so nothing is
				// resent.
				int oldOrientation=-1;
				int srpOrientation = SlingshotGLLayer.RCPixelOrientationPortrait;
				getScreenOrientation();
				// Each wake takes at most one frame. The notify from stopCameraAndEncoder may wake
				// the thread with an empty list, after which the loop test sees inPreview false
				// and exits.
				while (inPreview) {
					try {
						synchronized ((m_EncoderThread)) {
							m_EncoderThread.wait();
							if (!m_FramesToEncode.isEmpty()) {
								input = m_FramesToEncode.get(0);
								m_FramesToEncode.remove(0);
							} else
								input = null;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The check is the full padded frame, because s2*h covers both chroma planes
					// of s2*h/2.
					if (input != null && input.length >= s1 * h + s2 * h) {

						// On a change, it maps orientation and camera facing to a remote
						// orientation code. Landscape codes ignore facing, but portrait codes
						// depend on it. If codec config was already captured, it is resent with
						// the new rotation and a key frame is requested. The preview layer's
						// dimensions are updated on the UI thread.
						int screenOrientation = getScreenOrientation();
						if (screenOrientation != oldOrientation){
							oldOrientation = screenOrientation;
							//on orientation change, tell the remote side the new orientation

							if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
								Log.d("Slingshot: Orientation is", String.format("Screen orientation is %s", "Orientation Landscape"));
								srpOrientation = SlingshotGLLayer.RCPixelOrientationPortrait;
							}
							else if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE){
								Log.d("Slingshot: Orientation is", String.format("Screen orientation is %s", "Orientation reverse Landscape"));
										srpOrientation = SlingshotGLLayer.RCPixelOrientationPortraitUpsideDown;
							}
							else if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ){
								Log.d("Slingshot: Orientation is", String.format("Screen orientation is %s", "Orientation Portrait"));
									if(m_PreferredCameraFacing == CameraInfo.CAMERA_FACING_BACK) {
										Log.d("Slingshot: Orientation is", String.format("Screen orientation is %s", "Orientation portrait, rear-facing camera"));
										srpOrientation = SlingshotGLLayer.RCPixelOrientationLandscapeRight;
									}
									else {
										Log.d("Slingshot: Orientation is", String.format("Screen orientation is %s", "Orientation portrait, front-facing camera"));
										srpOrientation = SlingshotGLLayer.RCPixelOrientationLandscapeLeft;
									}

							}
							else if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT){
								if(m_PreferredCameraFacing == CameraInfo.CAMERA_FACING_BACK) {
									Log.d("Slingshot: Orientation is", String.format("Screen orientation is %s", "Orientation reverse-portrait, rear-facing camera"));
									srpOrientation = SlingshotGLLayer.RCPixelOrientationLandscapeLeft;
								}
								else {
									Log.d("Slingshot: Orientation is", String.format("Screen orientation is %s", "Orientation reverse-portrait, front-facing camera"));
									srpOrientation = SlingshotGLLayer.RCPixelOrientationLandscapeRight;
								}
							}
							else {
								srpOrientation = SlingshotGLLayer.RCPixelOrientationPortrait;
							}

							if(avcCodecAtomData!=null)
							{
								configureVideo(1, size.width,
										size.height, srpOrientation, 1,
										avcCodecAtomData, avcCodecAtomData.length);
								m_wantsKeyframe=true;
							}

							final int uiOrientation=srpOrientation;
							((Activity) mContext).runOnUiThread( new Runnable(){

								@Override
								public void run() {
									SlingshotGLLayer layer = GLViewForStreamID(kPreviewStreamID);
									if(layer!=null)
									{
										layer.setFeedDimensions(size.width,size.height,uiOrientation);
									}
								}
							});

						}
						// The flag is cleared here, so the sync-frame check further down fires
						// only if another thread sets it again in between, for example
						// keyframeRequested.
						if (m_wantsKeyframe) {
							m_wantsKeyframe = false;
							// recreate the encoder so that it starts with a keyframe
							mMediaCodec.flush();
							mMediaCodec.stop();
							mMediaCodec.release();
							mMediaCodec = null;

							try {
								mMediaCodec = MediaCodec
										.createByCodecName(mMediaCodecInfo
												.getName());
							} catch (IOException e) {
								throw new RuntimeException(e);
							}
							mMediaCodec.configure(mediaFormat, null,
									null,
									MediaCodec.CONFIGURE_FLAG_ENCODE);
							mMediaCodec.start();
							inputBuffers = mMediaCodec.getInputBuffers();
							outputBuffers = mMediaCodec
									.getOutputBuffers();
						}
						// Each frame is converted into the same output array, which is then copied
						// into the codec's input buffer.
						SmartColorConvert(input, output,
								ImageFormat.YV12, colorFormat,
								mMediaCodecInfo.getName(), w, h, s1,
								s2, hs);

						// A timeout of -1 blocks until the codec frees an input buffer.
						inputBufferIndex = mMediaCodec
								.dequeueInputBuffer(-1);
						if (inputBufferIndex >= 0) {
							ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
							inputBuffer.clear();
							inputBuffer.put(output);
							int flags = 0;
							if (m_wantsKeyframe) {
								m_wantsKeyframe = false;
								flags |= MediaCodec.BUFFER_FLAG_SYNC_FRAME;
							}
							// Timestamps advance by a fixed 33000 microseconds per frame whatever
							// mMaxFPS is. cntFrames is not reset when the codec is recreated, so
							// frame 10 carries 330000.
							mMediaCodec.queueInputBuffer(
									inputBufferIndex, 0, output.length,
									33000 * cntFrames++, flags);

							// We need to wait for the encoder to be
							// done with us before getting this data
							int outputBufferIndex = mMediaCodec
									.dequeueOutputBuffer(bufferInfo,
											33000);

							while (true) {
								if (outputBufferIndex >= 0) {
									ByteBuffer outputBuffer;
									outputBuffer = outputBuffers[outputBufferIndex];
									outData = new byte[bufferInfo.size];
									outputBuffer.position(0);
									outputBuffer.get(outData);
									if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
										Log.d("SlingShot",
												"Sending codec config");
										avcCodecAtomData=outData;
										configureVideo(1, size.width,
												size.height, srpOrientation, 1,
												outData, outData.length);
									} else {
										sendVideoFrame(outData,
												outData.length, 1);
									}
									mMediaCodec.releaseOutputBuffer(
											outputBufferIndex, false);

									outputBufferIndex = mMediaCodec
											.dequeueOutputBuffer(
													bufferInfo, 0);
								} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED
										|| outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
									outputBuffers = mMediaCodec
											.getOutputBuffers();
									outputBufferIndex = mMediaCodec
											.dequeueOutputBuffer(
													bufferInfo, 0);
								} else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
									break;
								}

							}
							// The frame returns to the camera only after it has been encoded and
							// drained.
							camera.addCallbackBuffer(input);
						}
					}

				}
				// Runs once the loop sees inPreview false. It closes the native video channel and
				// releases this thread's codec.
				disconnectVideoChat();
				mMediaCodec.stop();
				mMediaCodec.release();
				mMediaCodec = null;
			}
		});
		m_EncoderThread.start();
		camera.startPreview();

	}

	/**
	 * The order matters. The preview stream is unbound and its layer cleared before the grid is
	 * rebuilt. The encoder is woken and joined before camera.release, because the encoder thread
	 * returns buffers to the camera. The list is set to null last, so later callbacks skip
	 * queueing.
	 */
	public void stopCameraAndEncoder() {
		if (this.inPreview) {
			this.inPreview = false;
			int streamID = kPreviewStreamID;
			int glViewID = streamIDtoGLViewID[streamID];
			if(glViewID!=-1)
			{
				streamIDtoGLViewID[streamID]=-1;
				GLviewIDtoStreamID[glViewID]=-1;

				numberOfStreams--;
				// Packing the slots before initViews makes the remaining bound layers fill the
				// lower slots of the smaller grid.
				fillEmptyViews();
				SlingshotGLLayer layer = layerForIndex(glViewID+1); //layer indices are 1-based

				layer.clear();
				initViews(); //after we clean everything up, re-layout
			}
			camera.stopPreview();
			(((MainActivity) mContext)).hideCameraSwitch();
			if (m_EncoderThread != null) {
				synchronized ((m_EncoderThread)) {
					m_EncoderThread.notify();
				}
				try {
					m_EncoderThread.join();
				} catch (InterruptedException e) {
					Log.e("SlingShot", "Failed to stop video encoder thread!");
					e.printStackTrace();
				}
			}
			camera.release();
			camera = null;
			m_cameraPreviewSurfaceTexture = null;
			m_FramesToEncode = null;
		}
	}

	/**
	 * Returns the largest-area supported size that fits both bounds, where equal is allowed. A
	 * later size of equal area does not replace an earlier one, and the result is null when none
	 * fits.
	 */
	public Size getBestPreviewForSize(int iWidth, int iHeight, Parameters params) {

		Size result = null;

		for (Size s : params.getSupportedPreviewSizes()) {

			if (s.width <= iWidth) {

				if (s.height <= iHeight) {

					if (result == null) {

						result = s;

					} else {

						int resultArea = result.width * result.height;

						int newArea = s.width * s.height;

						if (newArea > resultArea)
							result = s;
					}
				}
			}
		}

		return result;

	}

	/**
	 * Forwards only to layers already created by initViews.
	 */
	public void onPause() {
		if (mGLView1 != null) {
			mGLView1.onPause();
		}
		if (mGLView2 != null) {
			mGLView2.onPause();
		}
		if (mGLView3 != null) {
			mGLView3.onPause();
		}
		if (mGLView4 != null) {
			mGLView4.onPause();
		}
		if (mGLView5 != null) {
			mGLView5.onPause();
		}
		if (mGLView6 != null) {
			mGLView6.onPause();
		}
	}

	/**
	 * Forwards only to layers already created by initViews.
	 */
	public void onResume() {
		if (mGLView1 != null) {
			mGLView1.onResume();
		}
		if (mGLView2 != null) {
			mGLView2.onResume();
		}
		if (mGLView3 != null) {
			mGLView3.onResume();
		}
		if (mGLView4 != null) {
			mGLView4.onResume();
		}
		if (mGLView5 != null) {
			mGLView5.onResume();
		}
		if (mGLView6 != null) {
			mGLView6.onResume();
		}
	}

	private boolean isStreamIDInRange(int streamID)
	{
		return streamID >= 0 && streamID < kMaxStreamIDs;
	}

	/**
	 * Out-of-range or unbound stream IDs give null. The stored 0-based layer ID is shifted to the
	 * 1-based index layerForIndex expects.
	 */
	private SlingshotGLLayer GLViewForStreamID(int streamID)
	{
		if (!isStreamIDInRange(streamID)) {
			return null;
		}
		int layerIdx = streamIDtoGLViewID[streamID];
		return (layerIdx==-1)?null:layerForIndex(layerIdx+1);
	}

	/**
	 * Returns the lowest 0-based layer ID with no stream, or -1. The array has eight entries but
	 * there are only six layers, so IDs 6 and 7 have no layer behind them and GLViewForStreamID
	 * gives null for streams bound there.
	 */
	private int nextGLView()
	{
		int nextView = -1;
		for(int i=0;i<GLviewIDtoStreamID.length;i++)
		{
			if(GLviewIDtoStreamID[i]==-1)
			{
				nextView=i;
				break;
			}
		}
		return nextView;
	}

	/**
	 * Packs bound layers toward the front slots. Each slot whose layer has no stream trades with
	 * the last later slot whose layer is bound. For example, with slots {1,2,3,4,5,6} and only
	 * layers 1, 3 and 4 bound, slot 1 trades with slot 3, giving {1,4,3,2,5,6}. The mapping
	 * changes even when a layer is still null and swapViewForView returns early.
	 */
	private void fillEmptyViews()
	{
		for(int i=0;i<kMaxViews;i++)
		{
			int glViewID = viewID2GLViewID[i];
			int streamID = GLviewIDtoStreamID[glViewID-1];
			if(streamID==-1)
			{
				for(int j=kMaxViews-1;j>i;j--)
				{
					if(GLviewIDtoStreamID[viewID2GLViewID[j]-1]!=-1)
					{//a bound view has been found further down the slots, move it up
						int nGLViewID = viewID2GLViewID[j];
						viewID2GLViewID[i]=nGLViewID;
						viewID2GLViewID[j]=glViewID;
						swapViewForView(layerForIndex(glViewID),layerForIndex(nGLViewID));

						break;
					}
				}
			}

		}
	}

	// ************** Native Methods
	private native void configureVideo(int id, int width, int height,
			int rotation, int channels, byte[] msg, int len);

	/**
	 * Called only from the encoder thread, once for each encoded buffer that is not codec config,
	 * always with id 1.
	 */
	private native void sendVideoFrame(byte[] frame, int length, int id);

	/**
	 * Called by the encoder thread after its loop ends.
	 */
	private native void disconnectVideoChat();

	/**
	 * Does nothing outside a session. Otherwise it builds the grid and registers this view and
	 * inner listeners with the session controller, so the later callbacks depend on this call
	 * having run.
	 */
	public void prepareVideoLayoutViewForSession() {
		if (SSSessionController.getSessionControllerInstance(mContext).inSession) {
			this.initViews();
			SSSessionController.getSessionControllerInstance(mContext)
					.setCameraChangeListener(this);
			SSSessionController.getSessionControllerInstance(mContext)
					.setVideoStreamHoldListener(this);
			initStreams();

			SSSessionController.getSessionControllerInstance(mContext)
					.setCameraListener(new SlingshotCameraListener() {
						@Override
						public void cameraSwitchStateDidChange(boolean isClicked) {
							if(isClicked) {
								startCameraAndEncoder();
							}
							else {
								stopCameraAndEncoder();
							}
						}
					});
			SSSessionController.getSessionControllerInstance(mContext)
					.setVideoListener(new SlingshotVideoListener() {

						@Override
						public void videoStreamsDidChange(int numActiveStreams,
								int[] streamIDs, int[] feedWidths,
								int[] feedHeights, final int[] orientations, int[] lockStates) {
							// the local preview counts as a stream when it is shown
							numberOfStreams =(inPreview && streamIDtoGLViewID[kPreviewStreamID]!=-1)?1:0;
							numberOfStreams+=numActiveStreams;
							// Stream bookkeeping runs on the UI thread. It locks layoutInflater,
							// the same lock videoFrameForStreams takes, so no frame upload can see
							// the mapping arrays mid-change. initViews runs first with the new
							// count.
							SSVideoLayoutView.this.post(new Runnable() {

								@Override
								public void run() {
									synchronized (layoutInflater) {
										Log.d("SlingShot","videoStreamsDidChange");
										layoutIsDirty = true;
										SSVideoLayoutView.this.initViews();
										srpStreamIDs = streamIDs;
										// Caps the loop at the array length in case
										// numActiveStreams is larger than the ID array.
										int activeCount = Math.min(numActiveStreams, srpStreamIDs.length);
										//clear out views with streams going away
										for (int i = 0; i < kPreviewStreamID; i++) {
											boolean found = false;
											for (int j = 0; j < activeCount; j++) {
												if (srpStreamIDs[j] == i) {
													found = true;
													break;
												}
											}
											if (!found) {
												heldMap[i] = false;
												int active = streamIDtoGLViewID[i];
												if (active != -1) {
													GLviewIDtoStreamID[active] = -1; //now the glview is available
													streamIDtoGLViewID[i] = -1; //stream isn't in a view

													if (layerForIndex(active+1) != null) {//layer indices are 1-based
														layerForIndex(active+1).clear();
													}
												}
											}
										}
										//bind new streams to free layers
										for (int i = 0; i < activeCount; i++) {
											// IDs outside 0 to 7 are ignored. When no layer is
											// free, the stream stays unbound and its frames are
											// dropped in videoFrameForStreams.
											if (isStreamIDInRange(srpStreamIDs[i]) && streamIDtoGLViewID[srpStreamIDs[i]] == -1) {
												int nextView = nextGLView();
												if (nextView != -1) {
													streamIDtoGLViewID[srpStreamIDs[i]] = nextView;//stream is using this view
													GLviewIDtoStreamID[nextView] = srpStreamIDs[i];//view is bound to stream
												}
											}
										}
										fillEmptyViews();
										// After packing, the slot 1 layer is the primary, and its
										// feed shape sets horizontal. A change of shape rebuilds
										// the grid once more.
										View primary = layerForIndex(viewID2GLViewID[0]);
										boolean oldh = horizontal;
										for (int i=0;i<activeCount;i++) {
											SlingshotGLLayer view = GLViewForStreamID(srpStreamIDs[i]);
											if(view!=null)
											{
												view.setFeedDimensions(feedWidths[i], feedHeights[i], orientations[i]);
												if(view == primary) {
													if (view.getAspectRatio() > 1) {
														horizontal = true;
													} else {
														horizontal = false;
													}
												}
												view.setOrientation(orientations[i]);
												view.setLocked(lockStates[i] != 0);
											}

										}
										if (oldh != horizontal) {
											((Activity) mContext).runOnUiThread(new Runnable() {
												@Override
												public void run() {
													initViews();
												}
											});
										}
									}
								}
							});
						}

						@Override
						public void videoFrameForStreams(final int streamID,
								int[] widths, int[] heights, int[] strides,
								ByteBuffer[] planes) {
							// Uploads under the lock shared with stream rebinding. Frames for
							// streams without a layer are discarded.
							synchronized (layoutInflater) {
								SlingshotGLLayer view = GLViewForStreamID(streamID);
								if (view != null) {
									view.uploadFrame(planes, widths, heights, strides, true);
								}
							}
						}

						@Override
						public void videoQualityDidChange(
								JSONObject qualitySettingJson) {
							// Only the settings object changes here. The camera picks the new
							// values up on its next start.
							qualitySettings = qualitySettingJson;
							mQualitySettings.setQualityJSON(qualitySettings);
						}

						@Override
						public void keyframeRequested() {
							// Read by the encoder loop on its next frame, which recreates the
							// codec.
							m_wantsKeyframe = true;

						}

						@Override
						public void sharedDeviceDidDisconnect() {

						}
					});
		}
	}

	// ************** switch camera interface
	@Override
	public void didRequestCameraChange() {
		// Does nothing unless preview is running, because switchCamera checks inPreview.
		switchCamera();
	}

	@Override
	public void videoStreamDidHold(final int streamId, final boolean didHold) {
		SSVideoLayoutView.this.post(new Runnable() {
			@Override
			public void run() {
				if(streamId==-1)
				{ // applies to all streams
					if(didHold)
					{
						if (mGLView1 != null) {
							mGLView1.setHold(true);
						}
						if (mGLView2 != null) {
							mGLView2.setHold(true);
						}
						if (mGLView3 != null) {
							mGLView3.setHold(true);
						}
						if (mGLView4 != null) {
							mGLView4.setHold(true);
						}
						if (mGLView5 != null) {
							mGLView5.setHold(true);
						}
						if (mGLView6 != null) {
							mGLView6.setHold(true);
						}
					}
					else
					{
						// restore each stream's own hold state
						for(int i=0;i<kMaxStreamIDs;i++)
						{
							SlingshotGLLayer view = GLViewForStreamID(i);
							if(view!=null)
							{
								view.setHold(heldMap[i]);
							}
						}
					}
				}
				else if (isStreamIDInRange(streamId))
				{
					SlingshotGLLayer view = GLViewForStreamID(streamId);
					heldMap[streamId]=didHold;
					if(view!=null)
					{
						view.setHold(didHold);
					}
				}
			}
		});
	}

	@Override
	public void appUserShouldDisableVideo() {
		// Stops preview, encoder and camera only if they are running. Otherwise it does nothing.
		if(inPreview)
		{
			stopCameraAndEncoder();
		}
	}

	// ************** Quality Preferences

	class QualitySettings {
		/**
		 * Holds the protocol defaults until setQualityJSON overrides them. startCameraAndEncoder
		 * reads the camera quality, maximum width, height, megapixels, frame rate and key-frame
		 * interval.
		 */
		public QualitySettings() {

		}

		public double audioPremptPercent = .5;
		public int audioPrempPktCount = 90;
		public int audioQuality = 0;
		public int screenMaxFPS = 15;
		public int screenMaxKeyFrameInterval = 90;
		public int screenQuality = 0;
		public int cameraQuality = 0;
		public int cameraPremptPktCount = 5;
		public int cameraMaxWidth = 2048;
		public int cameraMaxHeight = 2048;
		/**
		 * The default megapixel limit is 2048*2048 = 4194304, so it never rejects a size that
		 * already passes the default width limit.
		 */
		public int cameraMaxMegapixels = 2048 * 2048;
		public int cameraMaxkeyFrameInterval = 90;
		public int cameraMaxFPS = 15;
		public int enabledCameraEncoderMask = -1;
		public int enabledScreenEncoderMask = -1;
		public int enabledDecoderMask = -1;
		public int decoderPremptPktCount = 5;

		public double getAudioPremptPercent() {
			return audioPremptPercent;
		}

		public int getAudioPrempPktCount() {
			return audioPrempPktCount;
		}

		public int getAudioQuality() {
			return audioQuality;
		}

		public int getScreenMaxFPS() {
			return screenMaxFPS;
		}

		public int getScreenMaxKeyFrameInterval() {
			return screenMaxKeyFrameInterval;
		}

		public int getScreenQuality() {
			return screenQuality;
		}

		public int getCameraQuality() {
			return cameraQuality;
		}

		public int getcameraPremptPktCount() {
			return cameraPremptPktCount;
		}

		public int getCameraMaxWidth() {
			return cameraMaxWidth;
		}

		public int getCameraMaxHeight() {
			return cameraMaxHeight;
		}

		public int getCameraMaxMegapixels() {
			return cameraMaxMegapixels;
		}

		public int getCameraMaxkeyFrameInterval() {
			return cameraMaxkeyFrameInterval;
		}

		public int getCameraMaxFps() {
			return cameraMaxFPS;
		}

		public int getEnabledCameraEncoderMask() {
			return enabledCameraEncoderMask;
		}

		public int getEnabledScreenEncoderMask() {
			return enabledScreenEncoderMask;
		}

		public int getEnabledDecoderMask() {
			return enabledDecoderMask;
		}

		public int getDecoderPremptPktCount() {
			return decoderPremptPktCount;
		}

		public JSONObject mQualityJson = null;

		public void setQualityJSON(JSONObject mJsonObject) {
			// The settings sit under "data". If that lookup fails, the previous mQualityJson is
			// kept and applied again; with none yet, the defaults stand.
			try {
				mQualityJson = mJsonObject.getJSONObject("data");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (mQualityJson != null) {
				overwriteDefaults();
			}
		}

		/**
		 * Each key replaces its field only when present and not JSON null. A getInt or getDouble
		 * failure stops at that key, leaving earlier keys applied and later ones at their previous
		 * values.
		 */
		public void overwriteDefaults() {
			try {
				if (!mQualityJson.isNull("app")) {
					this.audioPremptPercent = mQualityJson.getDouble("app");
				}
				if (!mQualityJson.isNull("apc")) {
					this.audioPrempPktCount = mQualityJson.getInt("apc");
				}
				if (!mQualityJson.isNull("aq")) {
					this.audioQuality = mQualityJson.getInt("aq");
				}
				if (!mQualityJson.isNull("smkfi")) {
					this.screenMaxKeyFrameInterval = mQualityJson
							.getInt("smkfi");
				}

				if (!mQualityJson.isNull("sfps")) {
					this.screenMaxFPS = mQualityJson.getInt("sfps");
				}
				if (!mQualityJson.isNull("sq")) {
					this.screenQuality = mQualityJson.getInt("sq");
				}
				if (!mQualityJson.isNull("cq")) {
					this.cameraQuality = mQualityJson.getInt("cq");
				}
				if (!mQualityJson.isNull("cpc")) {
					this.cameraPremptPktCount = mQualityJson.getInt("cpc");
				}
				if (!mQualityJson.isNull("cmw")) {
					this.cameraMaxWidth = mQualityJson.getInt("cmw");
				}
				if (!mQualityJson.isNull("cmh")) {
					this.cameraMaxHeight = mQualityJson.getInt("cmh");
				}
				// The presence of "cmm" triggers the update, but its value is ignored in favour of
				// cmw*cmh. For example, cmw 1280 and cmh 720 give 921600. A 1280x720 preview then
				// fails both strict checks in startCameraAndEncoder. If either key is missing, the
				// exception skips the rest.
				if (!mQualityJson.isNull("cmm")) {
					this.cameraMaxMegapixels = mQualityJson.getInt("cmw")
							* mQualityJson.getInt("cmh");
				}
				if (!mQualityJson.isNull("cmkfi")) {
					this.cameraMaxkeyFrameInterval = mQualityJson
							.getInt("cmkfi");
				}

				if (!mQualityJson.isNull("cfps")) {
					this.cameraMaxFPS = mQualityJson.getInt("cfps");
				}
				if (!mQualityJson.isNull("cern")) {
					this.enabledCameraEncoderMask = mQualityJson.getInt("cern");
				}
				if (!mQualityJson.isNull("sern")) {
					this.enabledScreenEncoderMask = mQualityJson.getInt("sern");
				}
				if (!mQualityJson.isNull("drn")) {
					this.enabledDecoderMask = mQualityJson.getInt("drn");
				}

				if (!mQualityJson.isNull("dpc")) {
					this.decoderPremptPktCount = mQualityJson.getInt("dpc");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// ************** Video Feeds Class

	class VideoFeed {

		/**
		 * A plain holder with defaults, where streamID -1 means no stream, as in the mapping
		 * arrays.
		 */
		int width = 0;
		int height = 0;
		boolean isHeld = false;
		boolean isLocked = false;
		ImageView feedIV;
		int streamID = -1;
		String streamDisplayView = "";
		boolean isPrimary = false;

		public VideoFeed() {
		}
	}
}
