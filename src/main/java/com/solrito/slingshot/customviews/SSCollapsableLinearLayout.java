/*
 * A LinearLayout that toggleSection switches between VISIBLE and GONE, with the current state kept
 * in the public sectionCollapsedStatus field. After each switch it calls the registered
 * SSOnCollapsedListener, whose return value is ignored.
 */
package com.solrito.slingshot.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SSCollapsableLinearLayout extends LinearLayout {

	public static final int SECTION_COLLAPSED = 0;
	public static final int SECTION_VISIBLE = 1;
	/**
	 * Starts as SECTION_VISIBLE and changes only in toggleSection, so changing visibility some
	 * other way leaves it out of step.
	 */
	public int sectionCollapsedStatus = SECTION_VISIBLE;
	private int sectionHeight = this.getHeight();
	private SSOnCollapsedListener collapsedListener;
	
	public interface SSOnCollapsedListener{
		boolean collapsedLayout();
	}
	
	public SSCollapsableLinearLayout(Context context) {
		 super(context);
	}
	
	public SSCollapsableLinearLayout(Context context, AttributeSet attrs){
		super(context,attrs);
	}
	
	public SSCollapsableLinearLayout(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
	}
	
	/**
	 * Both branches call collapsedListener, so setSSOnCollapsedListener must be called before the
	 * first toggle.
	 */
	public void toggleSection(){
		if(this.sectionCollapsedStatus == SSCollapsableLinearLayout.SECTION_COLLAPSED){
			this.setVisibility(View.VISIBLE);
			this.sectionCollapsedStatus = SSCollapsableLinearLayout.SECTION_VISIBLE;
			collapsedListener.collapsedLayout();
		}
		else {
			this.setVisibility(View.GONE);
			this.sectionCollapsedStatus = SSCollapsableLinearLayout.SECTION_COLLAPSED;
			collapsedListener.collapsedLayout();
		}
	}
	
	public void setSSOnCollapsedListener(SSOnCollapsedListener listener){
		this.collapsedListener = listener;
	}

}
