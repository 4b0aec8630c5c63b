/*
 * An empty RelativeLayout subclass whose three constructors only pass their arguments on, so it
 * can be named in layout XML and inflated like any RelativeLayout.
 */
package com.solrito.slingshot.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SSMeetingNotesView extends RelativeLayout {
	
	public SSMeetingNotesView(Context context) {
		super(context);
	}

	public SSMeetingNotesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SSMeetingNotesView(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
	}

}
