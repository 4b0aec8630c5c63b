/*
 * Defines a chat message row that inflates a right-hand layout when the sender's device key
 * matches the app user's and a left-hand one otherwise, then fills in the avatar and, for others,
 * the sender's name. Callers run initControlViewCellWithMessageCellOwner first and then
 * addChatCell, which reveals the row with the slide animation loaded during init. The age label
 * runs as a self-rescheduling Handler loop: setServerTimeDiff posts setupTimeLabel, which updates
 * the text and calls setServerTimeDiff again. Window attach and detach stop that loop and start it
 * again.
 */
package com.solrito.slingshot.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrito.slingshot.R;
import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.network.SlingShotController;
import com.solrito.slingshot.utils.SSAvatarCrop;

public class SSChatMessageCell extends RelativeLayout implements DialogInterface.OnClickListener {

	public static final int CHAT_MESSAGE_CELL_OWNER_REMOTE = 0;
	public static final int CHAT_MESSAGE_CELL_OWNER_SELF = 1;

	/**
	 * Static, so every cell shares it; each init overwrites it, and it holds the owner of the cell
	 * initialized most recently.
	 */
	private static int chatMessageCellOwner = CHAT_MESSAGE_CELL_OWNER_REMOTE;

	public String chatMessage;

	private ImageView userAvatar;
	private TextView nameText;
	private TextView timeLabel;

	private Context mContext;

	private Animation slideIn;
	private long chatTimestamp;
	private long basetime;

	private int serverTimeDiff;

	private Handler tsHandler;

	private int handlerDelay = 0;

	public SSChatMessageCell(Context context) {
		super(context);
		mContext = context;
		setClickable(true);
	}

	public SSChatMessageCell(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		mContext = ctx;
	}

	public SSChatMessageCell(Context context, AttributeSet atts, int style) {
		super(context, atts, style);
		mContext = context;
		setClickable(true);
	}

	public void initControlViewCellWithMessageCellOwner(Drawable userAvatarDrawable,
			String devicePKString, int timestamp) {
		
		// The device keys are compared case-insensitively against the app user's key.
		if (devicePKString.equalsIgnoreCase(SlingShotController
				.getInstance(mContext).getAppUser().devicePK)) {
			chatMessageCellOwner = CHAT_MESSAGE_CELL_OWNER_SELF;
		} else {
			chatMessageCellOwner = CHAT_MESSAGE_CELL_OWNER_REMOTE;
		}

		// The row layout is inflated into this view through getContext(), which must be an
		// Activity or the cast fails.
		if (chatMessageCellOwner == CHAT_MESSAGE_CELL_OWNER_SELF) {
			((Activity) getContext()).getLayoutInflater().inflate(
					R.layout.chat_fragment_cell_right, this);
			slideIn = AnimationUtils.loadAnimation(mContext,
					R.anim.new_chat_from_right);
		} else {
			((Activity) getContext()).getLayoutInflater().inflate(
					R.layout.chat_fragment_cell_left, this);
			slideIn = AnimationUtils.loadAnimation(mContext,
					R.anim.new_chat_from_left);
			// Only the remote layout shows a sender name; a self row has no name view.
			nameText = (TextView) findViewById(R.id.ChatMessageNameText);
			String userName = SSSessionController.getSessionControllerInstance(mContext)
					.getUserByDevicePK(devicePKString).fullName;
			nameText.setText(userName);
			

		}
		userAvatar = (ImageView) findViewById(R.id.ChatMessageAvatar);

		// Without a cropped avatar for the sender, the default avatar is cropped to an ellipse in
		// its place.
		if(SSSessionController.getSessionControllerInstance(mContext)
		.getUserByDevicePK(devicePKString).ellipseCroppedAvatarDrawable!=null)
		{
			userAvatar.setImageDrawable(SSSessionController.getSessionControllerInstance(mContext)
					.getUserByDevicePK(devicePKString).ellipseCroppedAvatarDrawable);
		}
		else
		{
			Drawable mDrawable = getResources().getDrawable(R.drawable.default_avatar);
			
			Bitmap bitmap = SSAvatarCrop.ellipseCropDrawable(mDrawable);
			userAvatar.setImageDrawable(new BitmapDrawable(bitmap));
		}

		timeLabel = (TextView) findViewById(R.id.ChatMessageTimestamp);
		// The cast happens before the multiply, so seconds become milliseconds in long arithmetic
		// and a large int cannot overflow.
		chatTimestamp = (long) timestamp * 1000;
		// The timestamp counts from the session's start, not from the epoch, so the label's age
		// counts from the message's arrival.
		timestampTime = System.currentTimeMillis();
		handlerDelay = 5000;
		
		basetime = System.currentTimeMillis();
		setServerTimeDiff(0);

	}

	// A cell that leaves the window stops ticking, and starts again when it comes back.
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (tsHandler != null) tsHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (tsHandler != null) {
			// Pending ticks are cleared before reposting so that only one loop runs. tsHandler is
			// still null when init has not run, so no loop starts for such a cell.
			tsHandler.removeCallbacksAndMessages(null);
			setServerTimeDiff(serverTimeDiff);
		}
	}

	private void setServerTimeDiff(int std) {
		if (serverTimeDiff != std) {
			serverTimeDiff = std;
		}
		// A new Handler is made on each tick, bound to the calling thread's Looper. tsHandler
		// keeps only the newest one, which holds the single pending tick, so removing its
		// callbacks stops the loop.
		tsHandler = new Handler();
		tsHandler.postDelayed(new Runnable(){
            public void run(){
                setupTimeLabel();
            }
        }, handlerDelay);
	}
	
	long timestampTime = 0;

	private void setupTimeLabel() {
		// Age advances by handlerDelay per tick rather than by reading the clock, so time spent
		// detached is not counted. The first tick gives at least 5000 ms, so "5 s"; after 12 ticks
		// it reaches 60000 ms and shows "1 m".
		basetime += handlerDelay;
		long displayTimestampTime = basetime - timestampTime;
		if (displayTimestampTime < 1000 * 5) {
			timeLabel.setText("now");
		} else if (displayTimestampTime < 1000 * 60) {
			String timeFormat = "%d s";
			timeLabel.setText(String.format(timeFormat,
					(long) displayTimestampTime / 1000));
		} else if (displayTimestampTime < 1000 * 60 * 60) {
			String timeFormat = "%d m";
			timeLabel.setText(String.format(timeFormat,
					(long) displayTimestampTime / (1000 * 60)));
		} else if (displayTimestampTime < 1000 * 60 * 60 * 24) {
			String timeFormat = "%d h";
			timeLabel.setText(String.format(timeFormat,
					(long) displayTimestampTime / (1000 * 60 * 60)));
		} else {
			String timeFormat = "%d d";
			timeLabel.setText(String.format(timeFormat,
					(long) displayTimestampTime / (1000 * 60 * 60 * 24)));
		}

		setServerTimeDiff(serverTimeDiff);
	}

	public static int getResourceIdByName(String packageName, String className,
			String name) {

		int id = 0;
		try {
			// Finds the nested R class by the part of its name after "$"; for example,
			// "com.app.R$drawable" matches className "drawable". It then reads the named static
			// int field from that class.
			Class<?> r = Class.forName(packageName + ".R");

			Class<?>[] classes = r.getClasses();
			Class<?> desireClass = null;

			for (int i = 0; i < classes.length; i++) {
				String tempClass = classes[i].getName().split("\\$")[1];
				if (tempClass.equals(className)) {
					desireClass = classes[i];
					break;
				}
			}

			if (desireClass != null)
				id = desireClass.getField(name).getInt(desireClass);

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

		// Stays 0 when no class or field matches or when any caught exception occurs.
		return id;
	}

	public void addChatCell() {

		setVisibility(VISIBLE);

		// slideIn is loaded only by init, so init has to run before this.
		startAnimation(slideIn);

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
