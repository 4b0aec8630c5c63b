/*
 * A TextView subclass that only forwards its three constructors to TextView and adds no behavior,
 * so it can be used in XML layouts wherever a TextView fits.
 */
package com.solrito.slingshot.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SSControlViewCellBadge extends TextView {
	
	public SSControlViewCellBadge(Context context) {
		super(context);
	}
	
	public SSControlViewCellBadge(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SSControlViewCellBadge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
}
