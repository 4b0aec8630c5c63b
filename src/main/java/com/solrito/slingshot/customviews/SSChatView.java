/*
 * A chat panel that inflates the chat_view layout into itself and links the session's chat traffic
 * to on-screen message cells. prepareChatViewForSession registers a listener with the session
 * controller. For each incoming message the listener looks up the sender's avatar among the
 * connected users, then posts postUserChatMessageToChatView to the UI thread. That method appends
 * a cell, scrolls to the bottom and raises a local notification when the sender is another device.
 * publishUserChatMessage sends outgoing text through the ChatMessage bridge, tagged with the app
 * user's device PK.
 */
package com.solrito.slingshot.customviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.solrito.slingshot.R;
import com.solrito.slingshot.models.SSUser;
import com.solrito.slingshot.nativecallbacks.ChatMessage;
import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.network.SlingShotController;
import com.solrito.slingshot.uicallbacks.ChatMessageListener;
import com.solrito.slingshot.utils.LocalNotificationsHelper;

import java.util.HashMap;

public class SSChatView extends LinearLayout {
	
	private SlingShotController slingShotController;
	/**
	 * Null until the first message is posted, because it is only looked up inside
	 * postUserChatMessageToChatView; prepareChatViewForSession checks for null for that reason.
	 */
	private LinearLayout chatContent;
	private ScrollView chatContentScrollView;
	private Context mContext;
	
	public SSChatView(Context context) {
		super(context);
		mContext = context;
		initChatView();
	}
	
	public SSChatView(Context context, AttributeSet attrs){
		super(context,attrs);
		mContext = context;
		initChatView();
	}
	
	public SSChatView(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		mContext = context;
		initChatView();
	}
	
	/**
	 * The context must be an Activity, since it is cast to get the layout inflater; inflating with
	 * this as root makes the layout's views children of this view.
	 */
	private void initChatView(){
		((Activity)getContext()).getLayoutInflater().inflate(R.layout.chat_view, this);
		slingShotController = SlingShotController.getInstance(mContext);
	}
	
	/**
	 * Touches views, so it must run on the UI thread; the session listener gets there by posting
	 * through this view, and msgTime is the sender's seconds since party start.
	 */
	public void postUserChatMessageToChatView(String messageText,Drawable avatar,String devicePK,int msgTime){
		SSChatMessageCell msgCell = new SSChatMessageCell(mContext);
		msgCell.initControlViewCellWithMessageCellOwner(avatar, devicePK,msgTime);
		EditText cellChatMessage = (EditText)msgCell.findViewById(R.id.ChatMessageText);
		cellChatMessage.setText(messageText);
		
		this.chatContent = (LinearLayout)this.findViewById(R.id.ChatViewContent);
		this.chatContentScrollView = (ScrollView)this.findViewById(R.id.ChatScrollView);
		
		this.chatContent.addView(msgCell);
		msgCell.addChatCell();
		
		// Scrolling is posted so it runs after the newly added cell has been laid out; scrolling
		// at once would use the old content height and stop short of the new message.
		chatContentScrollView.post(new Runnable() {
		    @Override
		    public void run() {
		    	chatContentScrollView.fullScroll(View.FOCUS_DOWN);
		    }
		});
		
		// Notify only for messages sent by other users
		if(!devicePK.equalsIgnoreCase(this.slingShotController.getAppUser().devicePK)){
			HashMap<String,Object> options = new HashMap<String,Object>();
			options.put("isChatMessage", true);
			options.put("title", "Slingshot");
			
			// The sender is looked up by the same devicePK to get the display name for the
			// notification text, formatted as "name : message".
			SSUser userForChatCell = SSSessionController.getSessionControllerInstance(mContext).getUserByDevicePK(devicePK);
			options.put("message", String.format("%s : %s", userForChatCell.displayName,messageText));
			LocalNotificationsHelper.buildAndDisplayNotificationWithOptions(options,mContext);
		}
	}
	
	/**
	 * Only sends the message through the bridge and adds nothing to the view itself; mContext must
	 * be an Activity because of the cast.
	 */
	public void publishUserChatMessage(String message){
		ChatMessage chatMessageBridge = new ChatMessage((Activity)mContext);
		String appUserDevicePk = SlingShotController.getInstance(this.mContext).getAppUser().devicePK;
		chatMessageBridge.sendChatMessageFromUI(message, appUserDevicePk);
	}
	
	public void prepareChatViewForSession(){
		SSSessionController.getSessionControllerInstance(mContext).setChatMessageListener(new ChatMessageListener() {
			public void shouldPostChatMessageToUI(String message,
					String deviceName, int secondsSincePartyStart,final String devicePK) {
				// Copied into finals so the Runnable below can capture them.
				final String text = message;
				final String pk = devicePK; 
				final int time = secondsSincePartyStart;
				
					Drawable avatar = null;
					SlingShotController.getInstance(mContext);

					// There is no break, so if several connected users share the PK (compared
					// case-insensitively) the last match supplies the avatar; with no match the
					// avatar stays null.
					for(SSUser user : SSSessionController.getSessionControllerInstance(mContext).connectedUsers){
						if(user.devicePK.equalsIgnoreCase(devicePK)){
							avatar = user.ellipseCroppedAvatarDrawable;
						}
					}
				
				final Drawable userAvatar = avatar;
				// Posting through this view moves the cell-building work onto the UI thread's
				// queue, whatever thread delivered the callback.
				post(new Runnable(){
					public void run() {
						postUserChatMessageToChatView(text, userAvatar, pk, time);
					}
				});
			}

		});
		
		// Clears cells left over from an earlier session; on a fresh view chatContent is still
		// null, so there is nothing to clear.
		if(chatContent != null){
			this.chatContent.removeAllViews();
		}
	}

}
