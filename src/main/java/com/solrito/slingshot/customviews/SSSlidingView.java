/*
 * Slides a content view sideways to uncover a control view, and can push both aside to reveal a
 * folding content panel. setSlidingContentViews must be called before any toggle, since every
 * toggle animates contentView and controlView. slidingViewState records the state the last toggle
 * moved toward: content, controls or deep content. toggleSlidingView moves only the content view,
 * while toggleDeepContentView moves both views and shows or hides the panel. A gesture listener
 * turns a horizontal swipe of more than five updates into showing or hiding the controls.
 */
package com.solrito.slingshot.customviews;

import android.animation.Animator;
import android.content.Context;
import android.gesture.GestureOverlayView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class SSSlidingView extends RelativeLayout {
	
	private static final int SLIDING_VIEW_SLIDING_RIGHT = 6;
	private static final int SLIDING_VIEW_SLIDING_LEFT = 7;
	
	/**
	 * The three SHOWING values are the states stored in slidingViewState; SHOW_CONTROLS,
	 * HIDE_CONTROLS and NO_ACTION_PREFERENCE are the actions toggleSlidingView accepts.
	 */
	public static final int SLIDING_VIEW_SHOWING_CONTENT = 0;
	public static final int SLIDING_VIEW_SHOWING_CONTROLS = 1;
	public static final int SLIDING_VIEW_SHOWING_DEEP_CONTENT = 2;
	
	public static final int SLIDING_VIEW_SHOW_CONTROLS = 3;
	public static final int SLIDING_VIEW_HIDE_CONTROLS = 4;
	
	public static final int SLIDING_VIEW_NO_ACTION_PREFERENCE = 5;
	
	public int slidingViewState = SLIDING_VIEW_SHOWING_CONTENT;
	
	private int showControlViewAnimationSpeed = 250;
	private int showDeepContentAnimationSpeed = 250;
	
	public RelativeLayout contentView;
	public RelativeLayout controlView;
	
	public SSFoldingContentView chatContentView;
	public SSFoldingContentView meetingMinutesContentView;	
	
	/**
	 * Screen width in pixels, read from display metrics in each constructor and not updated
	 * afterwards.
	 */
	int displayWidth;
	
	

	public SSSlidingView(Context context) {
		super(context);
		mContext = context;
		displayWidth = mContext.getResources().getDisplayMetrics().widthPixels;
	}

	public SSSlidingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		displayWidth = mContext.getResources().getDisplayMetrics().widthPixels;
	}
	
	public SSSlidingView(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		mContext = context;
		displayWidth = mContext.getResources().getDisplayMetrics().widthPixels;
	}
	
	public void toggleDeepContentView(Context context,final SSFoldingContentView slidingcontentView){
		
		// Always equals -displayWidth; a width of 1080 gives 0 - 1080 = -1080, which shifts the
		// control view one screen width left.
		int negativeDisplayWidth = (displayWidth-displayWidth) - displayWidth;
		
		int[] contentViewCoords = new int[2];
		int[] controlViewCoords = new int[2];
		
		contentView.getLocationInWindow(contentViewCoords);
		controlView.getLocationInWindow(controlViewCoords);
		
		int contentViewXBounds = contentViewCoords[0];
		int controlViewXBounds = controlViewCoords[0];
		
		// Fixed pixel offset from the control view's left edge
		slidingcontentView.setAnimationLeftPoint(controlViewXBounds+618);
		slidingcontentView.setAnimationRightPoint(contentViewXBounds);
		
		// Leaving deep content returns the content view to displayWidth - 120 and the control view
		// to 0, which is the controls state. The panel is hidden only when the content animation
		// ends.
		if(slidingViewState == SLIDING_VIEW_SHOWING_DEEP_CONTENT){
			
			contentView.animate()
			.translationX(displayWidth-120)
			.setDuration(showControlViewAnimationSpeed)
			.setListener(new Animator.AnimatorListener(){
				
				@Override
				public void onAnimationCancel(Animator arg0) {	
				}

				@Override
				public void onAnimationEnd(Animator arg0) {
					slidingcontentView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animator arg0) {
				}

				@Override
				public void onAnimationStart(Animator arg0) {
				}
			});
			
			controlView.animate()
			.translationX(0)
			.setDuration(showDeepContentAnimationSpeed)
			.setListener(controlViewAnimatorListener);
			
			slidingViewState = SLIDING_VIEW_SHOWING_CONTROLS;
			
		} else{
			
			// The panel is made visible before anything moves. The content view then moves right
			// by the gap between its left edge and the screen edge (for example, from x 960 on a
			// 1080 screen it moves 120), and the control view moves a full width left. These moves
			// use translationXBy, relative to the current offset, unlike the absolute translationX
			// used when leaving.
			slidingcontentView.setVisibility(View.VISIBLE);
			
			contentView.animate()
			.translationXBy(displayWidth-contentViewXBounds)
			.setDuration(showDeepContentAnimationSpeed)
			.setListener(contentViewAnimatorListener);
			
			controlView.animate()
			.translationXBy(negativeDisplayWidth)
			.setDuration(showDeepContentAnimationSpeed)
			.setListener(controlViewAnimatorListener);
			
			slidingViewState = SLIDING_VIEW_SHOWING_DEEP_CONTENT;
			
		}
		
	
	}
	
	/**
	 * NO_ACTION_PREFERENCE flips between the content and controls states and does nothing in the
	 * deep content state; SHOW_CONTROLS and HIDE_CONTROLS set their state whatever the current one
	 * is. Example: on a 1080 screen, showing controls translates the content view to 960, leaving
	 * a 120 pixel strip of it on screen.
	 */
	public void toggleSlidingView(Context context,int preferredAction){
		
		mContext = context;
		
		if(preferredAction == SLIDING_VIEW_NO_ACTION_PREFERENCE){
			switch(slidingViewState){
					
				case SLIDING_VIEW_SHOWING_CONTENT:
					// A ViewPropertyAnimator keeps its listener for later animations, so clearing
					// it here stops the deep content end callback from hiding the panel after a
					// plain toggle.
					contentView.animate()
							   .translationX(displayWidth - 120)
							   .setDuration(showControlViewAnimationSpeed)
							   .setListener(null);
					slidingViewState = SLIDING_VIEW_SHOWING_CONTROLS;
					break;
				
				case SLIDING_VIEW_SHOWING_CONTROLS:
					contentView.animate()
							   .translationX(0)
							   .setDuration(showControlViewAnimationSpeed)
							   .setListener(null);
					slidingViewState = SLIDING_VIEW_SHOWING_CONTENT;
					break;
				
			}
		}else if(preferredAction == SLIDING_VIEW_SHOW_CONTROLS){
				contentView.animate()
				   .translationX(displayWidth - 120)
				   .setDuration(showControlViewAnimationSpeed)
				   .setListener(null);
				slidingViewState = SLIDING_VIEW_SHOWING_CONTROLS;
		} else if(preferredAction == SLIDING_VIEW_HIDE_CONTROLS){
			
			contentView.animate()
				   .translationX(0)
				   .setDuration(showControlViewAnimationSpeed)
				   .setListener(null);
			slidingViewState = SLIDING_VIEW_SHOWING_CONTENT;
		}
	
	}
	
	public void setSlidingContentViews(View video,View control,View chatContent,View notesContent){
		contentView = (RelativeLayout) video;
		controlView = (RelativeLayout) control;
		chatContentView = (SSFoldingContentView) chatContent;
		meetingMinutesContentView = (SSFoldingContentView) notesContent;
	}
	
	/**
	 * These listeners have empty callbacks; setting one still replaces whatever listener the
	 * animator held before.
	 */
	private Animator.AnimatorListener contentViewAnimatorListener = new Animator.AnimatorListener(){

		@Override
		public void onAnimationCancel(Animator arg0) {
			
		}

		@Override
		public void onAnimationEnd(Animator arg0) {
			
		}

		@Override
		public void onAnimationRepeat(Animator arg0) {
			
		}

		@Override
		public void onAnimationStart(Animator arg0) {
			
		}
	};
	
	private Animator.AnimatorListener controlViewAnimatorListener = new Animator.AnimatorListener(){

		@Override
		public void onAnimationCancel(Animator arg0) {
			
		}

		@Override
		public void onAnimationEnd(Animator arg0) {
			
		}

		@Override
		public void onAnimationRepeat(Animator arg0) {
			
		}

		@Override
		public void onAnimationStart(Animator arg0) {
			
		}
		
	};
	
	/**
	 * Tracks x positions across one gesture: the start from onGestureStarted, the latest x on each
	 * update, and the end from onGestureEnded.
	 */
	private GestureOverlayView.OnGestureListener gestureListener = new GestureOverlayView.OnGestureListener(){

		float gestureStartXCoord = 0;
		float gestureCurrentXCoord = 0;
		float gestureEndXCoord = 0;
		float gestureUpdateCount = 0;
		
		
		@Override
		public void onGesture(GestureOverlayView gview, MotionEvent event) {
			
			gestureCurrentXCoord = event.getX();
			gestureUpdateCount++;
			
		}

		@Override
		public void onGestureCancelled(GestureOverlayView gview, MotionEvent event) {
			
			Log.d("onGestureCancelled","onGestureCancelled");
			
		}

		@Override
		public void onGestureEnded(GestureOverlayView gview, MotionEvent event) {
			
			gestureEndXCoord = event.getX();
			
			// Gestures with five or fewer updates are ignored. Otherwise, ending left of the start
			// hides the controls and ending right of it shows them.
			if(gestureUpdateCount > 5.0f){
				
				if(gestureEndXCoord < gestureStartXCoord){
					toggleSlidingView(mContext,SLIDING_VIEW_HIDE_CONTROLS);
				} else if(gestureEndXCoord > gestureStartXCoord){
					toggleSlidingView(mContext,SLIDING_VIEW_SHOW_CONTROLS);
				} else{
					// When the end x equals the start x, this returns before the counter is reset,
					// so the update count carries into the next gesture.
					return;
				}
				
			}
			
			gestureUpdateCount = 0;
			
		}

		@Override
		public void onGestureStarted(GestureOverlayView gview,
				MotionEvent event) {
			gestureStartXCoord = event.getX();
		}
		
	};
	
	/**
	 * Set by every constructor and replaced by each toggleSlidingView call; the gesture listener
	 * passes it back into toggleSlidingView.
	 */
	private Context mContext;

}
