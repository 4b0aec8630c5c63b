/*
 * Shows image frames, delivered as byte planes (y, u, v, or y plus interleaved uv), on an OpenGL
 * ES 2.0 surface as one textured quad that keeps the image's aspect ratio inside the view.
 * uploadFrame queues a texture upload onto the render thread and can block until it runs.
 * onDrawFrame then builds the quad from the orientation, the texture and view aspect ratios, the
 * pinch-zoom scale and pan, and the hold and locked state. setFeedDimensions resizes the view by
 * changing the LinearLayout weights of the view and its parent. onSurfaceCreated has to run first:
 * it builds the program and textures and sets m_isReady, and uploads are dropped until then.
 */
package com.solrito.slingshot.customviews;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.widget.LinearLayout;

import com.solrito.slingshot.R;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The view is its own renderer and gesture listener. The GL callbacks run on the render thread,
 * while touch and layout calls come in on the UI thread, and both sides read the same fields
 * without locking.
 */
public class SlingshotGLLayer extends GLSurfaceView implements SurfaceHolder.Callback,
        GLSurfaceView.Renderer, ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener {

	/**
	 * Orientation codes used by setOrientation and setFeedDimensions. onDrawFrame puts them into
	 * an upright group and a landscape group for the quad, and maps each to one of four
	 * texture-coordinate tables. A value outside these codes uses the flipped table and leaves the
	 * vertex array as it was.
	 */
	public static final int RCPixelOrientationPortrait = 0; 
	public static final int RCPixelOrientationPortraitUpsideDown = 3;
	public static final int RCPixelOrientationLandscapeRight = 4;
	public static final int RCPixelOrientationLandscapeLeft = 7;
	public static final int RCPixelOrientationMirrored = 16;
	public static final int RCPixelOrientationLandscapeRightMirrored = 17;
	public static final int RCPixelOrientationLandscapeLeftMirrored = 18;
	public static final int RCPixelOrientationMirroredUpsideDown = 10;
	
	private Context m_Context;

    /**
     * Program handle from loadShaders; set to 0 when linking fails.
     */
    int m_program;
    /**
     * While true, attach, detach, pause and resume skip the GLSurfaceView base calls, so moving
     * the view between parents does not stop or restart its rendering. beginSwap sets it and
     * endSwap clears it.
     */
    boolean mInSwap = false;
    int mWidth = 0;
    int mHeight = 0;
    /**
     * Feed ratio after orientation: width/height for upright codes, height/width for landscape
     * ones. It is used directly as a layout weight.
     */
    double mRatio = 1.0;

    /**
     * Indices into mu_uniforms. The array starts out holding the indices themselves; loadShaders
     * overwrites the entries with uniform locations.
     */
    int mu_TRANSLATE = 0;
    int mu_TEXTURE = 1;
    int mu_HOLD = 2;
    int mu_LOCKED = 3;
    int mu_NUMPLANES = 4;
    int[] mu_uniforms = new int[] {mu_TRANSLATE, mu_TEXTURE, mu_HOLD, mu_LOCKED, mu_NUMPLANES};
    /**
     * Sampler locations for the y, u and v textures, tied to texture units 0, 1 and 2 in
     * onDrawFrame.
     */
    int[] mu_texSamplers = new int[3];
    /**
     * Attribute slots. loadShaders binds ma_VERTEX to position and ma_TEXTURE_VERTEX to texcoord
     * before linking, and onDrawFrame feeds those same slots.
     */
    int ma_VERTEX = 0;
    int ma_COLOR = 1;
    int ma_TEXTURE_VERTEX = 2;
    int ma_TEXCOORD = 3;
    /**
     * Set at the end of onSurfaceCreated; uploadFrame ignores frames until then.
     */
    boolean m_isReady = false;
    /**
     * Cleared on detach and set on attach. A queued upload that runs while it is false does no GL
     * work, and a synchronous caller stops waiting.
     */
    boolean mWantsUpload = true;

    boolean mWantsPinchZoom = false;
    
    int[] m_textures = new int[3];

    /**
     * Horizontal texture-coordinate scale, widths[1]/strides[1] of the latest upload, so sampling
     * stops at the image's edge when rows are padded. Example: plane width 160 with stride 192
     * gives 0.833.
     */
    float ts = 1.0f;

    float m_texAspectRatio = 1.0f;
    /**
     * Texture ratio is width/height of the latest feed; view ratio is the surface width/height
     * from onSurfaceChanged.
     */
    float m_viewAspectRatio = 1.0f;

    int m_pixelOrientation = RCPixelOrientationPortrait;

    /**
     * When true, init asks for an RGBA 8-8-8-8 config with a 16-bit depth buffer.
     */
    private boolean isEmulator = false;

    public SlingshotGLLayer(Context context) {
        super(context);
        init(context);
    }

    public SlingshotGLLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public SlingshotGLLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        init(context);
    }
    
    
    /**
     * Zoom factor and pan offset in clip-space units, applied to the quad in onDrawFrame. The
     * gesture callbacks keep scale within 0.9 to 4.0 and each pan value within ±2.
     */
    private float scale = 1.0f;
    private float panx = 0.0f;
    private float pany = 0.0f;
    private ScaleGestureDetector mScaleDetector = null;
    private GestureDetector mPanDetector = null;
    
    /**
     * Each event goes to both detectors. Returning true keeps the rest of the gesture coming even
     * when neither detector uses it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	mScaleDetector.onTouchEvent(ev);
        mPanDetector.onTouchEvent(ev);
        return true;
        
    }


    /**
     * The EGL config and the context version have to be set before setRenderer, which starts the
     * render thread. RENDERMODE_WHEN_DIRTY draws only on requestRender, so every change meant to
     * show calls it. Keeping the context on pause keeps the program and textures.
     */
    public void init(Context context) {
        m_Context = context;

        if ( isEmulator ) {
            setEGLConfigChooser(8,8,8,8, 16, 0);
        }
        this.setEGLContextClientVersion(2);
        this.setRenderer(this);
        this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        this.setPreserveEGLContextOnPause(true);
        
        mScaleDetector = new ScaleGestureDetector(context, this);
        mPanDetector = new GestureDetector(context, this);

    }

    /**
     * Call before moving the view between parents and call endSwap afterwards; see mInSwap.
     */
    public void beginSwap() {
        mInSwap = true;
    }

    public void endSwap() {
        mInSwap = false;
    }

    /**
     * Builds a column-major orthographic matrix in OpenGL layout, with the translation in elements
     * 12 to 14. With bounds of -1 to 1 on every axis it is the identity except element 10, which
     * is -1, so x and y pass through unchanged. Equal bounds give infinite or NaN entries.
     */
    private float[] mat4f_LoadOrtho(float left, float right, float bottom, float top, float near, float far) 
    {
	    float r_l = right - left;
	    float t_b = top - bottom;
	    float f_n = far - near;
	    float tx = - (right + left) / (right - left);
	    float ty = - (top + bottom) / (top - bottom);
	    float tz = - (far + near) / (far - near);

	    float mout[] = new float[16];
	    mout[0] = 2.0f / r_l;
	    mout[1] = 0.0f;
	    mout[2] = 0.0f;
	    mout[3] = 0.0f;

	    mout[4] = 0.0f;
	    mout[5] = 2.0f / t_b;
	    mout[6] = 0.0f;
	    mout[7] = 0.0f;

	    mout[8] = 0.0f;
	    mout[9] = 0.0f;
	    mout[10] = -2.0f / f_n;
	    mout[11] = 0.0f;

	    mout[12] = tx;
	    mout[13] = ty;
	    mout[14] = tz;
	    mout[15] = 1.0f;
        
	    return mout;
    }
    
    /**
     * Redraws only when the value changes. While held, uploadFrame drops frames and onDrawFrame
     * sets the hold uniform.
     */
    public void setHold(boolean hold) {
    	if ( hold != m_Held ) {
    		m_Held = hold;
    		requestRender();
    	}
    }
    
    /**
     * Redraws only on a change. The shader gets the locked value only while not held.
     */
    public void setLocked(boolean lock) {
    	if ( lock != m_Locked ) {
    		m_Locked = lock;
    		requestRender();
    	}
    }
    
    /**
     * Requests no redraw; the new orientation shows on the next draw.
     */
    public void setOrientation(int orientation) {
    	if ( m_pixelOrientation != orientation ) {
    		m_pixelOrientation = orientation;
    	}
    }
    
    
    /**
     * Sizes the view through its LinearLayout weight: mRatio in a horizontal parent, 1/mRatio in a
     * vertical one. A 4:3 upright feed gets 1.33 across or 0.75 down. The parent must be a
     * non-null LinearLayout, or the cast fails.
     */
    private void updateLayout()
    {
        boolean changed = false;
        if ( ((LinearLayout)getParent()).getOrientation() == LinearLayout.HORIZONTAL ) {
	        LinearLayout.LayoutParams current = (LinearLayout.LayoutParams)getLayoutParams();
	        if ( current.weight != mRatio ) {
	        	current.weight = (float)mRatio;
        		setLayoutParams(current);
	        	changed = true;
	        }
        } else { // assume VERTICAL
            LinearLayout.LayoutParams current = (LinearLayout.LayoutParams)getLayoutParams();
	        if ( current.weight != 1.0 / mRatio ) {
	        	current.weight = (float)(1.0 / mRatio);
        		setLayoutParams(current);
	        	changed = true;
	        }
        }

        // update parent layout weight too, since if we are changing the aspect ratio, that means
        // we are changing the dimension of our image.  We need to update so that other image doesn't shift
        // position when this one changes size
        if ( changed ) {
	        // Runs only when the grandparent is exactly the parent's class. The parent's weight
	        // becomes the largest child value, never below 0.1, divided by the child count, so
	        // nesting keeps sizes consistent.
	        LinearLayout pLayout = ((LinearLayout)getParent());
	        if ( pLayout != null &&
	        		pLayout.getParent() != null &&
	        		pLayout.getParent().getClass() == pLayout.getClass() ) {
		        LinearLayout ppLayout = ((LinearLayout)pLayout.getParent());
		        if ( ppLayout != null ) {
			        // Same orientation, so child weights compare directly. Example: children with
			        // 1.33 and 0.75 give 1.33 / 2 = 0.665.
			        if ( ppLayout.getOrientation() == pLayout.getOrientation() ) { // calculate new 'consistent weight level' for this layout
				        int cnt = pLayout.getChildCount();
				        float max = 0.1f;
				        for ( int i = 0; i < cnt; i ++ ) {
					        LinearLayout.LayoutParams current = (LinearLayout.LayoutParams)pLayout.getChildAt(i).getLayoutParams();
					        if ( current.weight > max ) {
					        	max = current.weight;
					        }
				        }
				        LinearLayout.LayoutParams pcurrent = (LinearLayout.LayoutParams)pLayout.getLayoutParams();
				        pcurrent.weight = max / cnt;
				        pLayout.setLayoutParams(pcurrent);
			        } else {
				        // Crossed orientations, so child weights are inverted first. Weights 1.33
				        // and 0.75 become 0.75 and 1.33, again giving 1.33 / 2 = 0.665. A child
				        // weight of 0 inverts to infinity.
				        int cnt = pLayout.getChildCount();
				        float max = 0.1f;
				        for ( int i = 0; i < cnt; i ++ ) {
					        LinearLayout.LayoutParams current = (LinearLayout.LayoutParams)pLayout.getChildAt(i).getLayoutParams();
					        if ( (1.0f/current.weight) > max ) {
					        	max = (1.0f/current.weight);
					        }
				        }
				        LinearLayout.LayoutParams pcurrent = (LinearLayout.LayoutParams)pLayout.getLayoutParams();
				        pcurrent.weight = max / cnt;
				        pLayout.setLayoutParams(pcurrent);			        	
			        }
			        
			        ppLayout.requestLayout();
			    }
	        }
	        
	        Log.d("SlingShot", "Requesting layout " + Long.toHexString(Thread.currentThread().getId()));
	        if ( pLayout != null ) {
	        	pLayout.requestLayout();
	        }
        }

    }
    
    /**
     * Upright codes keep width/height, and landscape codes swap it: 640x480 gives 1.33 upright and
     * 0.75 landscape. m_texAspectRatio stays width/height because onDrawFrame does its own
     * inversion. The orientation passed here is not stored; that needs setOrientation.
     */
    public void setFeedDimensions(int width, int height, int orientation) 
    {
    	if ( orientation == RCPixelOrientationPortrait || orientation == RCPixelOrientationPortraitUpsideDown
    			|| orientation == RCPixelOrientationMirrored || orientation == RCPixelOrientationMirroredUpsideDown ) {
    		mRatio = ((double)width)/height;
    	} else {
    		mRatio = ((double)height)/width;
    	}
        m_texAspectRatio = ((float)width)/height;
        updateLayout();
        
    }

    public double getAspectRatio() {
    	return mRatio;
    }
    
    // Uploads a frame as three 8 bit planes (y, u, v) or as two planes (y, interleaved uv)
    public void uploadFrame(final ByteBuffer[] planes, final int[] widths, final int[] heights, final int[] strides, final boolean synchronous) 
    {
        // Frames that arrive before setup or while held are dropped at once, and the call does not
        // wait.
        if ( m_isReady && !m_Held ) {
        	// done is written on the render thread and read by the caller, both under this view's
        	// monitor.
        	final AtomicBoolean done = new AtomicBoolean(false);
	        Runnable upload = new Runnable() {
				@Override
				public void run() {
					// Signals even when skipping. Without it, a synchronous caller would wait
					// until its own loop saw mWantsUpload.
					if ( mWantsUpload == false ) {
						if ( synchronous ) {
							synchronized(SlingshotGLLayer.this) {
								done.set(true);
								SlingshotGLLayer.this.notify();
							}
						}
						return;
					}
					GLES20.glUseProgram(m_program);
    				// Both ratios are refreshed from each frame, so the next draw matches the
    				// plane sizes just uploaded.
    				ts = (float)widths[1]/strides[1];
    				m_texAspectRatio = ((float)widths[0])/heights[0];
			        if ( planes.length == 3 ) {
			            GLES20.glUniform1i(mu_uniforms[mu_NUMPLANES], 3);
			            for (int i = 0; i < 3; i++) {
			                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textures[i]);
			                // Each plane is allocated at stride width so padded rows upload as
			                // they are; ts crops the padding when drawing. The unpack alignment of
			                // 1 set in onSurfaceCreated lets any stride through.
			                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, 
			                		strides[i], heights[i], 0,
			                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[i]);
			            }
			            requestRender();
			        } else if ( planes.length == 2 ) {
			        	GLES20.glUniform1i(mu_uniforms[mu_NUMPLANES], 2);
			            for (int i = 0; i < 2; i++) {
			                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textures[i]);
			                if ( i == 0 ) {
			                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, 
			                    		strides[i], heights[i], 0,
			                            GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[i]);
			                } else {
			                    // The interleaved chroma plane has two bytes per texel, so its
			                    // texel width is half the stride: stride 640 gives 320 texels.
			                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, 
			                    		strides[i]/2, heights[i], 0,
			                            GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, planes[i]);                	
			                }
			            }
			            requestRender();
			        } else {
			        	// Any other plane count uploads nothing but still signals a synchronous
			        	// caller below.
			        	Log.e("SlingShot", "Uploading a frame with an invalid number of planes! (" + Integer.toString(planes.length) + ")");
			        }
			        if ( synchronous ) {
						synchronized(SlingshotGLLayer.this) {
							done.set(true);
							SlingshotGLLayer.this.notify();
						}
			        }
				}
	        };
	        // The task runs later on the render thread. Under RENDERMODE_WHEN_DIRTY, the
	        // requestRender inside it is what makes the new frame show.
	        queueEvent(upload);
	        if ( synchronous ) {
	        	try {
					synchronized( this ) {
						// A view detached in the meantime has no render thread left to run it.
						while ( !done.get() && mWantsUpload ) {
							// Timed waits recheck mWantsUpload every 33 ms, because a detach does
							// not notify. An interrupt ends the wait, and the queued upload may
							// still run afterwards.
							wait(33);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        }
        }
    }

    private boolean m_Held = false;
    private boolean m_Locked = false;
    
    /**
     * Texture coordinates for the four strip corners, in the order onDrawFrame writes the vertex
     * array; each table maps those corners to the image differently to flip or mirror it.
     */
    private static final float yuvTextCoords[] = new float[] { 
        0.f, 1.f, 
        1.f, 1.f, 
        0.f, 0.f, 
        1.f, 0.f
    };
    private static final float yuvFlippedTextCoords[] = new float[] { 
        1.f, 0.f, 
        0.f, 0.f, 
        1.f, 1.f, 
        0.f, 1.f
    };
    private static final float yuvMirrorTextCoords[] = new float[] { 
        1.f, 1.f, 
        0.f, 1.f, 
        1.f, 0.f, 
        0.f, 0.f 
    };
    
    private static final float yuvMirrorFlippedTextCoords[] = new float[] { 
        0.f, 0.f, 
        1.f, 0.f, 
        0.f, 1.f, 
        1.f, 1.f 
    };

    /**
     * Reused each frame; onDrawFrame rewrites it as four x,y pairs in triangle-strip order.
     */
    private float[] vertices = new float[] {
        0.f, 0.f, 
        0.f, 0.f, 
        0.f, 0.f, 
        0.f, 0.f
    };
    
    /**
     * Runs on the render thread for each requestRender. It picks the texture table and quad
     * corners for the orientation, fits the image into the view, applies zoom, pan and a 2-pixel
     * inset, sets the state uniforms and draws a 4-vertex strip.
     */
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        float etar, ear;
        float wm, hm;
        
        float[] texCoords;
        
		if ( m_pixelOrientation == RCPixelOrientationPortrait || 
				m_pixelOrientation == RCPixelOrientationLandscapeLeft ) {
			texCoords = yuvTextCoords;
		} else if ( m_pixelOrientation == RCPixelOrientationMirrored ||
				m_pixelOrientation == RCPixelOrientationLandscapeRightMirrored ) {
			texCoords = yuvMirrorTextCoords;
		} else if ( m_pixelOrientation == RCPixelOrientationLandscapeLeftMirrored ||
				m_pixelOrientation == RCPixelOrientationMirroredUpsideDown ) {
			texCoords = yuvMirrorFlippedTextCoords;
		} else {
            Log.d("Slingshot: ", "Flipped texture coordinates?");
			// typical flipping
			texCoords = yuvFlippedTextCoords;
		}
        
        etar = m_texAspectRatio;
        // Landscape codes lay the image across the quad turned a quarter turn, so its width runs
        // along the view's height and the ratio is inverted.
        if ( m_pixelOrientation == RCPixelOrientationLandscapeLeft || 
        		m_pixelOrientation == RCPixelOrientationLandscapeRight ||
        		m_pixelOrientation == RCPixelOrientationLandscapeLeftMirrored ||
        		m_pixelOrientation == RCPixelOrientationLandscapeRightMirrored ) {
        	etar = 1.0f / etar;
        }
        // Example: a 640x480 texture (1.33) in a 1080x1920 view (0.5625) gives ear 2.37. The width
        // then fills the view and the height shrinks to 1/2.37 = 0.42 of it.
        ear = etar / m_viewAspectRatio;

        if ( ear > 1.0 ) { // image is wider than screen
            wm = 1.0f;
            hm = 1.0f/ear;
        } else { // screen is wider than image
            wm = ear;
            hm = 1.0f;
        }
        
        // The view spans 2 clip units, so this is one pixel in clip space, and each edge is pulled
        // in by margin pixels. A 1000-pixel width gives 0.002 per pixel.
        float oneWPixel = 2.0f / this.getWidth();
        float oneHPixel = 2.0f / this.getHeight();
        float margin = 2.0f; // 2 pixels
        
        // Set the drawn quadrilateral vertex positions
		switch(m_pixelOrientation) {
		case RCPixelOrientationPortrait:
		case RCPixelOrientationPortraitUpsideDown:
		case RCPixelOrientationMirrored:
		case RCPixelOrientationMirroredUpsideDown:
			vertices[0] = (-1.0f * wm + panx)*scale + oneWPixel*margin; 
			vertices[1] = (-1.0f * hm + pany)*scale + oneHPixel*margin; 
			vertices[2] = (1.0f * wm + panx)*scale - oneWPixel*margin; 
			vertices[3] = (-1.0f * hm + pany)*scale + oneHPixel*margin; 
			vertices[4] = (-1.0f * wm + panx)*scale + oneWPixel*margin; 
			vertices[5] = (1.0f * hm + pany)*scale - oneHPixel*margin; 
			vertices[6] = (1.0f * wm + panx)*scale - oneWPixel*margin; 
			vertices[7] = (1.0f * hm + pany)*scale - oneHPixel*margin; 
		    break;
		case RCPixelOrientationLandscapeLeft:
		case RCPixelOrientationLandscapeRight:
		case RCPixelOrientationLandscapeRightMirrored:
		case RCPixelOrientationLandscapeLeftMirrored:
			vertices[0] = (1.0f * wm + panx)*scale - oneWPixel*margin;
			vertices[1] = (-1.0f * hm + pany)*scale + oneHPixel*margin;
			vertices[2] = (1.0f * wm + panx)*scale - oneWPixel*margin;
			vertices[3] = (1.0f * hm + pany)*scale - oneHPixel*margin;
			vertices[4] = (-1.0f * wm + panx)*scale + oneWPixel*margin;
			vertices[5] = (-1.0f * hm + pany)*scale + oneHPixel*margin;
			vertices[6] = (-1.0f * wm + panx)*scale + oneWPixel*margin;
			vertices[7] = (1.0f * hm + pany)*scale - oneHPixel*margin;
		    break;
		}
        
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);


        GLES20.glUseProgram(m_program);

        // Locked is written only when not held, so during hold the shader keeps its last locked
        // value.
        if ( m_Held ) {
        	GLES20.glUniform1i(mu_uniforms[mu_HOLD], 1);
        } else {
        	GLES20.glUniform1i(mu_uniforms[mu_HOLD], 0);
        	if ( m_Locked ) {
                GLES20.glUniform1i(mu_uniforms[mu_LOCKED], 1);
        	} else {
                GLES20.glUniform1i(mu_uniforms[mu_LOCKED], 0);
        	}
        }

        float stexcoords[] = new float[8]; // This gets scaled because sometimes we only care about the luminance
        		// if the stride is greater then the width of the image in the supplied red channel.  In this case,
        		// we only want to set s coordinate up to the ratio of width / stride

        stexcoords[0] = texCoords[0] * ts;
        stexcoords[1] = texCoords[1];
        stexcoords[2] = texCoords[2] * ts;
        stexcoords[3] = texCoords[3];
        stexcoords[4] = texCoords[4] * ts;
        stexcoords[5] = texCoords[5];
        stexcoords[6] = texCoords[6] * ts;
        stexcoords[7] = texCoords[7];

        stexcoords[0] = texCoords[0] * ts;
        stexcoords[2] = texCoords[2] * ts;
        stexcoords[4] = texCoords[4] * ts;
        stexcoords[6] = texCoords[6] * ts;

        // All three units are bound even for two-plane frames. The sampler uniforms tie each
        // texture to its unit.
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textures[i]);
            GLES20.glUniform1i(mu_texSamplers[i], i);
        }

        float modelviewProj[] = mat4f_LoadOrtho(-1.0f, 1.0f, -1.0f, 1.0f, -1.0f, 1.0f);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(m_program, "modelViewProjectionMatrix"), 
        		1, false, modelviewProj, 0);
        
        // Load the vertex data
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        // glVertexAttribPointer with client arrays needs direct buffers in native byte order; new
        // ones are made every frame.
        ByteBuffer tbb = ByteBuffer.allocateDirect(stexcoords.length * 4);
        
        vbb.order(ByteOrder.nativeOrder());
        tbb.order(ByteOrder.nativeOrder());

        FloatBuffer vfb = vbb.asFloatBuffer();
        FloatBuffer tfb = tbb.asFloatBuffer();
        
        vfb.put(vertices);
        tfb.put(stexcoords);
        
        // put leaves the position at the end, and GL reads from the current position, so both
        // buffers are rewound.
        vfb.position(0);
        tfb.position(0);
        
        GLES20.glVertexAttribPointer(ma_VERTEX, 2, GLES20.GL_FLOAT, false, 0, vfb);
        GLES20.glEnableVertexAttribArray(ma_VERTEX);
        GLES20.glVertexAttribPointer(ma_TEXTURE_VERTEX, 2, GLES20.GL_FLOAT, false, 0, tfb);
        GLES20.glEnableVertexAttribArray(ma_TEXTURE_VERTEX);
        
        // Four strip vertices make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * The viewport covers the whole surface, and the size becomes the view aspect ratio that
     * onDrawFrame fits the image into.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d("SlingShot", "Surface Changed: " + Integer.toString(width) + "x" + Integer.toString(height));

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        gl.glViewport(0,0, width, height);

        float modelviewProj[] = mat4f_LoadOrtho(-1.0f, 1.0f, -1.0f, 1.0f, -1.0f, 1.0f);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(m_program, "modelViewProjectionMatrix"), 
        		1, false, modelviewProj, 0);

        m_viewAspectRatio = ((float)width)/height;
        
        requestRender();
    }

    /**
     * Reads both shader sources from raw resources, compiles them, binds the attribute slots,
     * links, and stores the uniform locations. It logs and returns before linking when a source
     * cannot be read or does not compile.
     */
    private void loadShaders(GL10 gl) {
        int vShader = 0;
        int fShader = 0;
        m_program = GLES20.glCreateProgram();
        vShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        fShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);

        try {
        	byte[] buffer;
        	String vStr;
        	String fStr;
            InputStream is = m_Context.getResources().openRawResource(R.raw.yuvshader_vs);
            int size = is.available();
            buffer = new byte[size];
            is.read(buffer);
            is.close();
            vStr = new String(buffer);

            is = m_Context.getResources().openRawResource(R.raw.yuvshader_fs);
            size = is.available();
            buffer = new byte[size];
            is.read(buffer);
            is.close();
            fStr = new String(buffer);
            
            GLES20.glShaderSource(vShader, vStr);
            GLES20.glShaderSource(fShader, fStr);
            GLES20.glCompileShader(vShader);
            GLES20.glCompileShader(fShader);
            Log.d("SlingShot", "Vertex Shader Compile Log: " +  GLES20.glGetShaderInfoLog(vShader));
            Log.d("SlingShot", "Fragment Shader Compile Log: " +  GLES20.glGetShaderInfoLog(fShader));

            int[] status = new int[1];
            GLES20.glGetShaderiv(vShader, GLES20.GL_COMPILE_STATUS, status, 0);
            if (status[0] == 0)
            {
                GLES20.glDeleteShader(vShader);
                Log.d("SlingShot", "Failed to compile vertex shader");
                return;
            }
            GLES20.glGetShaderiv(fShader, GLES20.GL_COMPILE_STATUS, status, 0);
            if (status[0] == 0)
            {
                GLES20.glDeleteShader(fShader);
                Log.d("SlingShot", "Failed to compile fragment shader");
                return;
            }
        } catch(Exception e) {
            Log.d("SlingShot", "Failed to load shaders! " + e);
            return;
        }
        boolean success = true;
        GLES20.glAttachShader(m_program, vShader);
        GLES20.glAttachShader(m_program, fShader);
        // Attribute bindings take effect only at link time, so they have to come before
        // glLinkProgram.
        GLES20.glBindAttribLocation(m_program, ma_VERTEX, "position");
        GLES20.glBindAttribLocation(m_program, ma_TEXTURE_VERTEX, "texcoord");
        GLES20.glLinkProgram(m_program);
        int[] status = new int[1];
        // The link log is printed only when it is not empty.
        GLES20.glGetProgramiv(m_program, GLES20.GL_INFO_LOG_LENGTH, status, 0);
        if ( status[0] > 0 ) {
            Log.d("SlingShot", "Shader Link Log " +  GLES20.glGetProgramInfoLog(m_program));
        }
        GLES20.glGetProgramiv(m_program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0)
        {
            Log.d("SlingShot", "Failed to link program");
            success = false;
        }
        // m_program becomes 0, so later glUseProgram calls select no program.
        if ( !success)
        {
            if (vShader != 0)
                GLES20.glDeleteShader(vShader);
            if (fShader != 0)
                GLES20.glDeleteShader(fShader);
            if (m_program != 0) {
                GLES20.glDeleteProgram(m_program);
                m_program = 0;
            }
        } else {
            mu_uniforms[mu_TRANSLATE] = GLES20.glGetUniformLocation(m_program, "translate");
            mu_uniforms[mu_HOLD] = GLES20.glGetUniformLocation(m_program, "hold");
            mu_uniforms[mu_LOCKED] = GLES20.glGetUniformLocation(m_program, "locked");
            mu_uniforms[mu_NUMPLANES] = GLES20.glGetUniformLocation(m_program, "numplanes");
            mu_texSamplers[0] = GLES20.glGetUniformLocation(m_program, "s_texture_y");
            mu_texSamplers[1] = GLES20.glGetUniformLocation(m_program, "s_texture_u");
            mu_texSamplers[2] = GLES20.glGetUniformLocation(m_program, "s_texture_v");

            // Deleting attached shaders only marks them; GL frees them together with the program.
            if (vShader != 0)
                GLES20.glDeleteShader(vShader);
            if (fShader != 0)
                GLES20.glDeleteShader(fShader);
        }        
    }

    /**
     * Runs on the render thread each time a new EGL context is made. It builds the program and
     * three textures, sets unpack alignment to 1 so rows of any byte width upload, and fills the
     * textures with a fixed placeholder image before marking the layer ready.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);  // opaque black
        loadShaders(gl);
        GLES20.glGenTextures(3, m_textures, 0);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // Placeholder planes: the first at full size and the other two at half size each way,
        // 144x192 and 72x96.
        int frameWidth = 144;
        int frameHeight = 192;

        int[] widths = new int[] { frameWidth, frameWidth/2, frameWidth/2 };
        int[] heights = new int[] { frameHeight, frameHeight/2, frameHeight/2 };

        byte[][] pixels = new byte[3][];
        pixels[0] = new byte[widths[0]*heights[0]];
        pixels[1] = new byte[widths[1]*heights[1]];
        pixels[2] = new byte[widths[2]*heights[2]];
        for ( int i = 0; i  < widths[0]*heights[0]; i ++ ) {
        	pixels[0][i] = (byte)0x33;
        }
        for ( int i = 0; i  < widths[1]*heights[1]; i ++ ) {
        	pixels[1][i] = (byte)0x7F;
        }
        for ( int i = 0; i  < widths[2]*heights[2]; i ++ ) {
        	pixels[2][i] = (byte)0x7F;
        }

        GLES20.glUseProgram(m_program);
        GLES20.glUniform1i(mu_uniforms[mu_NUMPLANES], 3);
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, 
                               widths[i], heights[i], 0,
                               GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixels[i]));
            // Filters and wrapping are set once per texture name, and later uploads to the same
            // names keep them. ES 2.0 needs LINEAR without mipmaps and CLAMP_TO_EDGE for
            // non-power-of-two sizes like these.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
        }
        GLES20.glUseProgram(m_program);
        m_isReady = true;
    }

    /**
     * Queues the same placeholder upload as onSurfaceCreated onto the render thread. It requests
     * no redraw, so the placeholder shows on the next draw.
     */
    public void clear() {
        Runnable task = new Runnable() {
			@Override
			public void run() {
				int frameWidth = 144;
		        int frameHeight = 192;

		        int[] widths = new int[] { frameWidth, frameWidth/2, frameWidth/2 };
		        int[] heights = new int[] { frameHeight, frameHeight/2, frameHeight/2 };

		        byte[][] pixels = new byte[3][];
		        pixels[0] = new byte[widths[0]*heights[0]];
		        pixels[1] = new byte[widths[1]*heights[1]];
		        pixels[2] = new byte[widths[2]*heights[2]];
		        for ( int i = 0; i  < widths[0]*heights[0]; i ++ ) {
		        	pixels[0][i] = (byte)0x33;
		        }
		        for ( int i = 0; i  < widths[1]*heights[1]; i ++ ) {
		        	pixels[1][i] = (byte)0x7F;
		        }
		        for ( int i = 0; i  < widths[2]*heights[2]; i ++ ) {
		        	pixels[2][i] = (byte)0x7F;
		        }

				GLES20.glUseProgram(m_program);
		        GLES20.glUniform1i(mu_uniforms[mu_NUMPLANES], 3);
		        for (int i = 0; i < 3; i++) {
		            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
		            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textures[i]);
		            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, 
		                               widths[i], heights[i], 0,
		                               GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixels[i]));
		            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
		            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
		            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
		            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
		        }				
			}
        };
        queueEvent(task);
    }
    
    /**
     * mWantsUpload is cleared even during a swap, which pauses uploads until the view is attached
     * again.
     */
    protected void onDetachedFromWindow() {
        if ( !mInSwap ) {
        	super.onDetachedFromWindow();
        }
        mWantsUpload = false;
    }

    /**
     * Weights are re-applied for the new parent before uploads are enabled again.
     */
    protected void onAttachedToWindow() {
        if ( !mInSwap ) {
        	super.onAttachedToWindow();
        }
        updateLayout();
        mWantsUpload = true;
    }
    
    public void onPause() {
        if ( !mInSwap ) {
            super.onPause();
        }
    }

    public void onResume() {
        if ( !mInSwap ) {
            super.onResume();
        }
    }
    
    /**
     * Without pinch zoom, a pinch step above 1.1 triggers a long click and the gesture is left
     * unused. With it, scale multiplies by each step, and shrinking also pulls the pan toward the
     * centre by the same factor. Dropping below 0.9 clamps there and triggers a long click: scale
     * 1.0 with a 0.8 step gives 0.8, which becomes 0.9.
     */
    @Override
	public boolean onScale(ScaleGestureDetector detector) {
    	if ( !mWantsPinchZoom ) {
    		if ( detector.getScaleFactor() > 1.1 ) {
            	performLongClick();
    		}
    		return false;
    	}
		scale *= detector.getScaleFactor();
		if ( detector.getScaleFactor() < 1.0 ) {
			panx *= detector.getScaleFactor();
			pany *= detector.getScaleFactor();
		}
		// Pan is clamped again because scaling can follow a scroll that left it at the limit.
		if ( panx < -2.0f ) panx = -2.0f;
		if ( panx > 2.0f ) panx = 2.0f;
		if ( pany > 2.0f ) pany = 2.0f;
		if ( pany < -2.0f ) pany = -2.0f;
		if ( scale < 0.9f ) {
			scale = 0.9f;
        	performLongClick();
		}
		if ( scale > 4.0f ) scale = 4.0f;
        requestRender();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * A single tap becomes a click, so the usual click listeners handle it.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
    	performClick();
		return true;
	}

	/**
	 * Turns finger movement in pixels into clip units (2 per view size) and divides by scale so
	 * the image follows the finger at any zoom. Y is added because screen y grows downward and
	 * clip y grows upward. Example: 100 px on a 1000 px view at scale 2 gives 0.1. No redraw is
	 * requested here.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
    	if ( !mWantsPinchZoom ) {
    		return false;
    	}
		panx -= distanceX / getWidth() * 2.0 / scale;
		pany += distanceY / getHeight() * 2.0 / scale;
		if ( panx < -2.0f ) panx = -2.0f;
		if ( panx > 2.0f ) panx = 2.0f;
		if ( pany > 2.0f ) pany = 2.0f;
		if ( pany < -2.0f ) pany = -2.0f;
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
    	performLongClick();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	/**
	 * Turning zoom off resets scale and pan and redraws; turning it on keeps the current values.
	 */
	public void setPinchZoomEnabled(boolean value) {
		mWantsPinchZoom = value;
		if ( !mWantsPinchZoom ) {
			panx = 0.0f;
			pany = 0.0f;
			scale = 1.0f;
			requestRender();
		}
	}



}
