/*
 * Builds a control-panel row of one of two kinds: an icon row with a number badge, or a
 * join-by-phone row whose toggle shows the dial-in details. The constructors inflate nothing;
 * setCellType picks the kind and inflates its layout, so it must run before any method that looks
 * up child views. In the phone row, the toggle both shows or hides the phone info and mutes or
 * unmutes every connected user through the session controller. getResourceIdByName is a static
 * reflection helper that reads ids from the app's generated R class.
 */
package com.solrito.slingshot.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrito.slingshot.R;
import com.solrito.slingshot.models.SSUser;
import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.uicallbacks.ChatMessageNotificationListener;

public class SSControlViewCell extends RelativeLayout implements DialogInterface.OnClickListener {
	
	public static final int CONTROL_VIEW_CELL_TYPE_ICON_ONE_LINE_WITH_BADGES = 0;
	public static final int CONTROL_VIEW_CELL_TYPE_DIAL_IN = 1;
	private RelativeLayout.LayoutParams mLayoutParams;
	
	/**
	 * Read by initControlViewCell; set it through setCellType so the inflated layout matches.
	 */
	public int controlViewCellType = CONTROL_VIEW_CELL_TYPE_ICON_ONE_LINE_WITH_BADGES;
	public TextView cellTextResource;
	public ImageView iconResource;
	public TextView badgeTextResource;
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * True while the join-by-phone details are shown; both the toggle and the mute-all loop follow
	 * it.
	 */
	boolean phoneInfoVisible = false;
	private ChatMessageNotificationListener chatMessageListener;
	
	private int badgeValue = 0;
	
	public SSControlViewCell(Context context) {
		super(context);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}
	
	public SSControlViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}
	
	public SSControlViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}
	
	public void initControlViewCell() {
		
		// Only the phone layout has FauxToggleSwitch, so only that kind of row gets the toggle
		// listener.
		if (controlViewCellType == CONTROL_VIEW_CELL_TYPE_DIAL_IN) {
			((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.control_view_cell_type_phone_info, this);
			((RelativeLayout) this.findViewById(R.id.FauxToggleSwitch)).setOnClickListener(switchOnClickListener);
		} else {
			((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.control_view_cell_type_icon_one_line_with_badges, this);
		}
	}
	
	
	/**
	 * Detaches itself while a tap is handled, flips the phone info, then mutes each connected user
	 * if the info became visible and unmutes them if it became hidden. For example, with the info
	 * hidden, a tap shows it, sets phoneInfoVisible to true, and gives every user in
	 * connectedUsers isMuted, isMutedBySessionUser and a muteUser call, all set to true.
	 */
	private View.OnClickListener switchOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((RelativeLayout) findViewById(R.id.FauxToggleSwitch)).setOnClickListener(null);
			
			toggleJoinByPhoneInfo();
			
			for (SSUser user : SSSessionController.getSessionControllerInstance(mContext).connectedUsers) {
				user.isMuted = phoneInfoVisible;
				user.isMutedBySessionUser = phoneInfoVisible;

				SSSessionController.getSessionControllerInstance(mContext).muteUser(user, phoneInfoVisible);
				
			}
			
			// Re-enable the switch after a short delay to ignore repeated taps
			postDelayed(new Runnable() {
				@Override
				public void run() {
					((RelativeLayout) findViewById(R.id.FauxToggleSwitch)).setOnClickListener(switchOnClickListener);
				}
			}, 250);
		}
	};
	
	
	/**
	 * Forces the hidden state: setting the flag to true makes toggleJoinByPhoneInfo take its hide
	 * branch, which clears the flag to false. Unlike a tap, this leaves the users' mute state
	 * alone.
	 */
	public void disableJoinByPhoneSwitch() {
		phoneInfoVisible = true;
		toggleJoinByPhoneInfo();
	}
	
	
	
	/**
	 * Flips between the shown state, with the info and the on icon visible, and the hidden state,
	 * with the off icon visible, keeping phoneInfoVisible in step.
	 */
	public void toggleJoinByPhoneInfo() {
		if (!phoneInfoVisible) {
			((LinearLayout) findViewById(R.id.JoinByPhone_Info)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.TogglePhoneOff)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.TogglePhoneOn)).setVisibility(View.VISIBLE);
			phoneInfoVisible = true;
		} else {
			((LinearLayout) findViewById(R.id.JoinByPhone_Info)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.TogglePhoneOff)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.TogglePhoneOn)).setVisibility(View.GONE);
			phoneInfoVisible = false;
		}
	}
	
	
	
	/**
	 * badgeTextResource must be assigned before this is called. Zero or negative values hide the
	 * badge and reset its text to "0"; the value is returned unchanged.
	 */
	public int updateCellBadgeValue(int value) {
		if (value > 0) {
			badgeTextResource.setVisibility(View.VISIBLE);
			badgeTextResource.setText(Integer.toString(value));
		} else {
			badgeTextResource.setVisibility(View.GONE);
			badgeTextResource.setText("0");
		}
		
		return value;
	}
	
	
	
	/**
	 * Finds the nested class of packageName.R whose name after '$' equals className, then reads
	 * its static int field called name. For example, ("com.example", "drawable", "logo") reads
	 * R$drawable.logo. Returns 0 when the class or field is not found or reflection fails; in that
	 * case the exception is only printed.
	 */
	public static int getResourceIdByName(String packageName, String className, String name) {
		
	  	Class r = null;
	  	int id = 0;
	  	try {
			r = Class.forName(packageName+".R");
			
			Class[] classes = r.getClasses();
			Class desireClass = null;
			
			for (int i = 0; i < classes.length; i++) {
				// Nested class names take the form R$inner, so index 1 holds the inner name.
				String tempClass = classes[i].getName().split("\\$")[1];
				
				if (tempClass.equals(className)) {
					desireClass = classes[i];
					break;
				}
			}
			
			if (desireClass != null) {
				// getInt ignores its argument for a static field.
				id = desireClass.getField(name).getInt(desireClass);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	  	return id;
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
	
	
	public void setChatMessageListener(ChatMessageNotificationListener chatMessageListener) {
		this.chatMessageListener = chatMessageListener;
	}
	
	/**
	 * Stores the kind and inflates its layout right away.
	 */
	public void setCellType(int cellType) {
		this.controlViewCellType = cellType;
		initControlViewCell();
	}
	

	/**
	 * A null phoneNumber clears both texts; the meeting locator is shown only alongside a number.
	 */
	public void setPhoneInfoForCell(String phoneNumber, String meetingLocator) {
		if (phoneNumber != null) {
			final String pn = phoneNumber;
			((TextView) findViewById(R.id.JoinByPhone_PhoneNumber)).setText(phoneNumber);
			((TextView) findViewById(R.id.JoinByPhone_PhoneNumber)).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

			((TextView) findViewById(R.id.JoinByPhone_PhoneNumber)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// ACTION_CALL dials at once rather than opening the dialer, which Android
					// allows only with the CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+pn));
					mContext.startActivity(intent);
				}
			});

			((TextView) findViewById(R.id.JoinByPhone_SessionId)).setText(meetingLocator);
		} else {
			((TextView) findViewById(R.id.JoinByPhone_PhoneNumber)).setText("");
			((TextView) findViewById(R.id.JoinByPhone_SessionId)).setText("");
		}
	}
}
