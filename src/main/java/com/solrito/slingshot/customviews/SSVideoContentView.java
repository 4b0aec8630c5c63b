/*
 * Wraps the ss_video_content_view layout: each constructor inflates it into this view and keeps
 * the SSVideoLayoutView found under video_layout in videoLayoutView.
 */
package com.solrito.slingshot.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.solrito.slingshot.R;

public class SSVideoContentView extends RelativeLayout {

	private Context mContext;
    SSVideoLayoutView videoLayoutView;
	
	public SSVideoContentView(Context context) {
		super(context);
		mContext = context;
		initVideoContentView();
        // Only this context-only constructor marks the view clickable.
        setClickable(true);
	}
	
	public SSVideoContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initVideoContentView();
	}

	public SSVideoContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initVideoContentView();
	}

	public void initVideoContentView() {
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.ss_video_content_view, this);
		videoLayoutView = (SSVideoLayoutView) view.findViewById(R.id.video_layout);

	}
}
