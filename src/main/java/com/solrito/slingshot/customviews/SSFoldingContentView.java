/*
 * Plays a one-time fold animation across its own canvas, then rests on two light gray halves. The
 * caller sets the left and right x coordinates before the first draw. Each onDraw then paints a
 * left and a right gradient-filled panel whose inner edges pinch toward the vertical center,
 * advances one frame and calls invalidate to request the next. After 16 frames the frame counter
 * ends the loop, and since nothing resets it, later draws always paint the resting state.
 */
package com.solrito.slingshot.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SSFoldingContentView extends RelativeLayout {
	
	private static final int FOLDING_VIEW_ANIMATION_PLAYING = 0;
	private static final int FOLDING_VIEW_ANIMATION_HAS_NOT_PLAYED = 1;
	private static final int FOLDING_VIEW_ANIMATION_PLAYED = 2;
	private int foldingViewFrameCount = 0;
	private int foldingViewXCoordLeftPoint;
	private int foldingViewXCoordRightPoint;
	private int foldingViewXCoordInitialRightPoint;
	/**
	 * Vertical inset of the pinched inner corners; it drops by 10 each frame, from 120 on frame 0
	 * to -30 on frame 15.
	 */
	private int foldPinchDistanceFromEdge = 120;
	private int animationRightEdgeDistanceDecrementSize = 0;
	private int animationDistanceDecrementSize = 10;
	
	private int canvasWidth = 0;
	
	public SSFoldingContentView(Context context) {
		super(context);
	}
	
	public SSFoldingContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SSFoldingContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	public static void main(String[] args) {
	}
	
	
	public void setAnimationLeftPoint(int leftPoint) {
		foldingViewXCoordLeftPoint = leftPoint;
	}
	
	/**
	 * Also fixes the starting point from which onDraw computes the per-frame step toward the
	 * canvas's right edge.
	 */
	public void setAnimationRightPoint(int rightPoint) {
		foldingViewXCoordRightPoint = rightPoint;
		foldingViewXCoordInitialRightPoint = rightPoint;
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Calculate the difference between where the initial right point is and where it needs to be in order to constrain the animation to the side of the screen
		canvasWidth = canvas.getWidth();
		// For example, a width of 1080 and an initial right point of 600 give a step of 30, so
		// after 16 frames the right point has moved 480 px to 1080. Integer division can leave the
		// end a few pixels short.
		animationRightEdgeDistanceDecrementSize = (canvasWidth - foldingViewXCoordInitialRightPoint) / 16;
		
		if (foldingViewFrameCount < 16) {
			Paint leftPaint = new Paint();
			// Dark gray at the left point fading to white at x = 0, with the edge colors clamped
			// beyond both points.
			leftPaint.setShader(new LinearGradient(foldingViewXCoordLeftPoint, 0, 0, 0, Color.DKGRAY, Color.WHITE, Shader.TileMode.CLAMP));
			
			Path leftSectionPath = new Path();
			// A new Path starts at (0, 0), so the first segment runs along the top edge to the
			// left point.
			leftSectionPath.lineTo(foldingViewXCoordLeftPoint, 0);
			leftSectionPath.lineTo(foldingViewXCoordLeftPoint, canvas.getHeight());
			leftSectionPath.lineTo((canvas.getWidth() / 2), (canvas.getHeight() - foldPinchDistanceFromEdge));
			leftSectionPath.lineTo((canvas.getWidth() / 2), foldPinchDistanceFromEdge);
			leftSectionPath.lineTo(foldingViewXCoordLeftPoint, 0);
			canvas.drawPath(leftSectionPath, leftPaint);
			
			Paint rightPaint = new Paint();
			rightPaint.setShader(new LinearGradient(foldingViewXCoordRightPoint - (canvas.getWidth() / 2), 0, foldingViewXCoordRightPoint, 0, Color.DKGRAY, Color.WHITE, Shader.TileMode.CLAMP));
			
			Path rightSectionPath = new Path();
			rightSectionPath.lineTo(foldingViewXCoordRightPoint, 0);
			rightSectionPath.lineTo(foldingViewXCoordRightPoint, canvas.getHeight());
			rightSectionPath.lineTo(foldingViewXCoordRightPoint - (canvas.getWidth() / 2), (canvas.getHeight() - foldPinchDistanceFromEdge));
			rightSectionPath.lineTo(foldingViewXCoordRightPoint - (canvas.getWidth() / 2), foldPinchDistanceFromEdge);
			rightSectionPath.lineTo(foldingViewXCoordRightPoint, 0);
			canvas.drawPath(rightSectionPath, rightPaint);
			
			foldingViewFrameCount++;
			foldingViewXCoordRightPoint += animationRightEdgeDistanceDecrementSize;
			foldPinchDistanceFromEdge -= animationDistanceDecrementSize;
			
			// Requests another onDraw, which keeps the animation running until the counter reaches
			// 16.
			invalidate();
		} else {
			Paint paint = new Paint();
			paint.setColor(Color.LTGRAY);
			
			Path leftSectionPath = new Path();
			// In the resting state, each half of the canvas is filled with a flat light gray
			// rectangle.
			leftSectionPath.lineTo(0, 0);
			leftSectionPath.lineTo(0, canvas.getHeight());
			leftSectionPath.lineTo((canvas.getWidth() / 2), canvas.getHeight());
			leftSectionPath.lineTo((canvas.getWidth() / 2), 0);
			leftSectionPath.lineTo(0, 0);
			canvas.drawPath(leftSectionPath, paint);
			
			Paint rightPaint = new Paint();
			rightPaint.setColor(Color.LTGRAY);
			
			Path rightSectionPath = new Path();
			rightSectionPath.lineTo(canvas.getWidth(), 0);
			rightSectionPath.lineTo(canvas.getWidth(), canvas.getHeight());
			rightSectionPath.lineTo(canvas.getWidth() - (canvas.getWidth() / 2), canvas.getHeight());
			rightSectionPath.lineTo(canvas.getWidth() - (canvas.getWidth() / 2), 0);
			rightSectionPath.lineTo(canvas.getWidth(), 0);
			canvas.drawPath(rightSectionPath, rightPaint);
		}
	}
}
