/*
 * A RelativeLayout that starts invisible and is shown or hidden with two animations loaded from
 * resources at construction. showModalView makes the view visible and then plays the incoming
 * animation; dismissModalView sets the view GONE and then plays the outgoing one.
 */
package com.solrito.slingshot.customviews;

import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.solrito.slingshot.R;

public class SSModalView extends RelativeLayout{

	Context mContext;
	Animation incomingAnimation;
	Animation outgoingAnimation;
	Fragment mFragment;
	boolean isVisible;
	
	public SSModalView(Context context) {
		super(context);
		init(context);
	}

	public SSModalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public SSModalView(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		
		init(context);
	}
	
	private void init(Context context){
		
		mContext = context;
		setVisibility(INVISIBLE);
		
		// Both animations are loaded once here and reused for every show and dismiss.
		incomingAnimation = AnimationUtils.loadAnimation(mContext,R.anim.modal_view_incoming);
		outgoingAnimation = AnimationUtils.loadAnimation(mContext,R.anim.modal_view_outgoing);
	}
	
	
	public void showModalView(){
		setVisibility(VISIBLE);
		this.startAnimation(incomingAnimation);
	}
	
	public void dismissModalView(){
		setVisibility(GONE);
		this.startAnimation(outgoingAnimation);
	}
	
	public void setFragmentForModalView(Fragment frag){
		
	}
	

	
}
