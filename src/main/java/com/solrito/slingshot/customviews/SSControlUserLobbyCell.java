/*
 * Shows one participant as a lobby row: a name line, a role and location line, an ellipse-cropped
 * avatar, phone, sharing and video badges, and either a mute icon or a voice meter. setUserForCell
 * binds the row to an SSUser on its first call and registers the row as that user's listener,
 * after which the callback methods refresh the views. Each callback posts its view work through
 * mActivity.runOnUiThread, so it can be called from any thread. The row starts invisible and is
 * shown or hidden with slide animations.
 */
package com.solrito.slingshot.customviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrito.slingshot.MainActivity;
import com.solrito.slingshot.R;
import com.solrito.slingshot.models.SSUser;
import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.network.SlingShotController;
import com.solrito.slingshot.uicallbacks.UserAvatarDownloadListener;
import com.solrito.slingshot.uicallbacks.UserVoiceRatingListener;
import com.solrito.slingshot.utils.SSAvatarCrop;

public class SSControlUserLobbyCell extends RelativeLayout implements SSUser.SSUserDidUpdateCallback, SSUser.SSUserAvatarCallback, UserAvatarDownloadListener, UserVoiceRatingListener, SlingShotController.UserShouldDisplayMutedListener, SlingShotController.AppUserShouldDisplayMutedListener {
	
	public static final int CONTROL_VIEW_CELL_TYPE_ICON_ONE_LINE_WITH_BADGES = 0;
	private RelativeLayout.LayoutParams mLayoutParams;
	
	public MainActivity mActivity;
	public int controlViewCellType = CONTROL_VIEW_CELL_TYPE_ICON_ONE_LINE_WITH_BADGES;
	public SSUser userForCell;
	public String uIdForCell;
	public String devicePkForCell;
	private TextView nameText;
	private TextView userDetailText;
	private ImageView videoActiveIcon;
	private ImageView sharingActiveIcon;
	private ImageView dialInIcon;
	private ImageView avatarImage;
	private RelativeLayout audioControlContainer;
	private Context mContext;
	private LayoutInflater mInflater;
	private Animation slideIn;
	private Animation slideOut;
	private ImageView lobbyMuteIcon;
	
	private RelativeLayout vrMeterContainer;
	private ImageView voiceRatingIcon;
	private ImageView voiceRatingClip;
	ClipDrawable vrClipDrawable;
	/**
	 * Top of the incoming voice rating scale; a rating of 15 maps to a full meter.
	 */
	private static final float MAX_VOICE_RATING = 15;
	/**
	 * Highest ClipDrawable level, at which the clipped meter image shows whole; level 0 hides it.
	 */
	private static final float MAX_VOICE_RATING_CLIP = 10000;
	
	private SlingShotController uc;
	
	
	/**
	 * Each constructor inflates and wires the row at once, so the child views exist as soon as the
	 * object does.
	 */
	public SSControlUserLobbyCell(Context context) {
		super(context);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		initControlViewCell();
		this.setClickable(true);
	}
	
	public SSControlUserLobbyCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		initControlViewCell();
		this.setClickable(true);
	}
	
	public SSControlUserLobbyCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		initControlViewCell();
		this.setClickable(true);
	}
	
	public void initControlViewCell() {
		
		((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.control_view_cell_type_user, this);
		nameText = (TextView) findViewById(R.id.UserText);
		userDetailText = (TextView) findViewById(R.id.UserDetail);
		// Kept invisible until addUserLobbyCell plays the slide-in.
		this.setVisibility(View.INVISIBLE);
		
		slideIn = AnimationUtils.loadAnimation(mContext, R.anim.lobby_cell_incoming);
		slideOut = AnimationUtils.loadAnimation(mContext, R.anim.lobby_cell_outgoing);
		
		avatarImage = (ImageView) findViewById(R.id.Avatar);
		audioControlContainer = (RelativeLayout) findViewById(R.id.AudioControlContainer);
		
		videoActiveIcon = (ImageView) findViewById(R.id.VideoIcon);
		sharingActiveIcon = (ImageView) findViewById(R.id.MirroringIcon);
		dialInIcon = (ImageView) findViewById(R.id.PhoneIcon);
		lobbyMuteIcon = (ImageView) findViewById(R.id.MutedIcon);
		
		vrMeterContainer = (RelativeLayout) findViewById(R.id.VRMeterContainer);
		voiceRatingClip = (ImageView) findViewById(R.id.AudioVoiceRatingClip);
		// The AudioVoiceRatingClip background must be a ClipDrawable in the layout, or this cast
		// throws ClassCastException.
		vrClipDrawable = (ClipDrawable) voiceRatingClip.getBackground();
		
		uc = SlingShotController.getInstance(mActivity);
		
		// Tapping the audio area asks the session controller to mute the bound user; until
		// setUserForCell runs, userForCell is still null.
		audioControlContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SSSessionController.getSessionControllerInstance(mContext).muteUser(userForCell);
			}
		});
	}
	
	
	/**
	 * The mute icon and the voice meter are mutually exclusive: muted shows the icon and removes
	 * the meter from layout.
	 */
	public void toggleUserMuted(boolean isMuted) {
		if (isMuted) {
			lobbyMuteIcon.setVisibility(View.VISIBLE);
			vrMeterContainer.setVisibility(View.GONE);
		} else {
			lobbyMuteIcon.setVisibility(View.GONE);
			vrMeterContainer.setVisibility(View.VISIBLE);
		}
	}
	
	
	
	
	
	
	/**
	 * Only the first call fixes which SSUser the row is bound to. Later calls, such as those from
	 * userDidUpdate, redraw the views from the passed user, while the listeners stay on the first
	 * bound object.
	 */
	public void setUserForCell(SSUser user) {

		if (userForCell == null) {
			// The app user is bound to the controller's shared instance rather than the passed copy
			if (user.devicePK.equalsIgnoreCase(uc.getAppUser().devicePK)) {
				userForCell = uc.getAppUser();
			} else {
				userForCell = user;
			}
		}
		
		// The name falls back in order: a non-empty displayName, then fullName, then first plus
		// last name, then "Guest" for guests, else blank.
		if (user.displayName != null && user.displayName.length() > 0) {
			nameText.setText(user.displayName);
		} else if (user.fullName != null) {
			nameText.setText(user.fullName);
		} else if (user.firstName != null && user.lastName != null) {
			nameText.setText(user.firstName+" "+user.lastName);
		} else if (user.isGuest) {
			nameText.setText("Guest");
		} else {
			nameText.setText("");
		}
		
		String userDetailTextString = "";
		
		if (user.isHost) {
			userDetailTextString = "(OWNER) ";
		}

		// Guest status overrides the host prefix: a guest with userType 2 gets no prefix, and any
		// other guest gets "(GUEST) " in place of "(OWNER) ".
		if (user.isGuest && user.userType == 2) {
			userDetailTextString = "";
		} else if (user.isGuest && user.userType != 2) {
			userDetailTextString = "(GUEST) ";
		}
		
		// location is appended after the prefix, so a host in Lyon reads "(OWNER) Lyon".
		userDetailTextString += user.location;

		userDetailText.setText(userDetailTextString);

		
		int audioStreamId = user.audioStreamId;
		
		// Replaces whatever the avatar view holds with an ellipse-cropped copy of it, so the
		// current image is cropped before any downloaded avatar replaces it.
		Drawable avatarDrawable = avatarImage.getDrawable();
		Drawable newAvatarDrawable = new BitmapDrawable(SSAvatarCrop.ellipseCropDrawable(avatarDrawable));
		avatarImage.setImageDrawable(newAvatarDrawable);

		// userType 2 rows show the phone badge and skip the avatar fetch; all other rows hide the
		// badge and request the avatar from avatarUrl.
		if (user.userType == 2) {
			dialInIcon.setVisibility(View.VISIBLE);
		} else {
			dialInIcon.setVisibility(View.GONE);
			user.setAvatarFromURLString(user.avatarUrl);
		}
		
		if (user.isSharing) {
			sharingActiveIcon.setVisibility(View.VISIBLE);
		} else {
			sharingActiveIcon.setVisibility(View.GONE);
		}
		
		// A videoStreamId of -1 marks no active video.
		if (user.videoStreamId == -1) {
			videoActiveIcon.setVisibility(View.GONE);
		} else {
			videoActiveIcon.setVisibility(View.VISIBLE);
		}
		
		// Listeners go on userForCell, not on the passed user, so updates keep reaching the object
		// chosen on first binding.
		userForCell.setUserVoiceRatingListener(this);
		userForCell.setUserShouldDisplayMutedListener(this);
		userForCell.setSSUserAvatarCallbackForLobbyCell(this);
		userForCell.setSSUserDidUpdateCallback(this);
	}
	
	
	/**
	 * && binds tighter than ||, so the first branch is (muted or held) and the app user, or muted
	 * by a session user; it empties the meter and shows the mute icon. The second branch needs the
	 * user to be neither muted nor held, plus an audio stream or the app user, and uses the
	 * truncated voiceRating as the clip level. Anything else, such as another user who is muted
	 * but not by a session user, gets an empty meter without the icon.
	 */
	public void updateAudioUI() {

		if (userForCell.isMuted && userForCell.isCurrentAppUser || userForCell.isHeld && userForCell.isCurrentAppUser || userForCell.isMutedBySessionUser) {
			setUserVoiceRating(0);
			toggleUserMuted(true);
		} else if (!userForCell.isMuted && !userForCell.isHeld && (userForCell.audioStreamId != -1 || userForCell.isCurrentAppUser)) {
			setUserVoiceRating((int)userForCell.voiceRating);
			toggleUserMuted(false);
		} else {
			setUserVoiceRating(0);
			toggleUserMuted(false);
		}
	}
	
	
	
	
	
	/**
	 * Visibility must be set before the animation starts, because the row begins invisible.
	 */
	public void addUserLobbyCell() {
		this.setVisibility(View.VISIBLE);
		this.startAnimation(slideIn);
	}
	
	
	
	public void removeUserLobbyCell() {
		this.startAnimation(slideOut);
		this.setVisibility(View.GONE);
	}


	/**
	 * Ignores downloads for other users by comparing userId, and swaps the image only when the
	 * user already holds a cropped avatar.
	 */
	@Override
	public void userAvatarDownloadComplete(final Drawable userAvatar, int userId) {

		final int uId = userId;

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (userForCell.userId == uId) {
					if (userForCell.ellipseCroppedAvatarDrawable != null) {
						avatarImage.setImageDrawable(userForCell.ellipseCroppedAvatarDrawable);
					}
				}
			}
		});
	}


	/**
	 * Both mute callbacks ignore their flag and rebuild the audio state from the fields of
	 * userForCell.
	 */
	@Override
	public void appUserShouldDisplayMuted(boolean shouldDisplay) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				updateAudioUI();
			}
		});
	}


	@Override
	public void userShouldDisplayMuted(boolean shouldDisplay) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				updateAudioUI();
			}
		});
	}


	/**
	 * Uses the user's cached cropped avatar, or has the user create one when none is cached yet.
	 */
	@Override
	public void userAvatarDownloadCompete() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (userForCell.ellipseCroppedAvatarDrawable != null) {
					avatarImage.setImageDrawable(userForCell.ellipseCroppedAvatarDrawable);
				} else {
					avatarImage.setImageDrawable(userForCell.createEllipseCroppedAvatarDrawable());
				}
			}
		});
	}


	/**
	 * Re-runs setUserForCell on the UI thread with the updated user; the bound object stays the
	 * same because userForCell is already set.
	 */
	@Override
	public void userDidUpdate(final SSUser user) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setUserForCell(user);
			}
		});
	}
	
	
	/**
	 * Posts the level change to the UI thread, so any callback thread may call this.
	 */
	private void setUserVoiceRating(final int rating) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				vrClipDrawable.setLevel(rating);
			}
		});
	}
	
	/**
	 * Only voiceRating is read; the stream, device and amplitude arguments are not used.
	 */
	@Override
	public void didReceiveVoiceRatingForStreamId(int streamId, int devicePK, int voiceRating,
			int averageAmplitude) {
			// Scale the rating to the clip drawable's level range
			float fraction = (float) voiceRating / MAX_VOICE_RATING;
			// For example, a rating of 6 gives 6 / 15 = 0.4 and level 4000, and a rating of 15
			// gives the full 10000.
			int rating = (int)(fraction * MAX_VOICE_RATING_CLIP);
			
			setUserVoiceRating(rating);
	}
	
	
	
}
