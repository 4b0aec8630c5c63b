/*
 * Keeps one lobby cell per session user inside a collapsible layout, and matches cells to users by
 * devicePK, ignoring case. The session controller calls didUpdateConnectedUsers with "addedUsers"
 * and "removedUsers" lists, and calls didUpdateUserInfo for changes to one user; these add, drop
 * or refresh cells. activeLobbyCells is changed on the calling thread, while view work is posted
 * to the UI thread through activityReference, so setActivityReference must be called before
 * initClientUpdateListener or any update. Join and leave notifications are shown only for users
 * other than the app user, and join notices only once the controller reports its client list
 * loaded.
 */
package com.solrito.slingshot.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.solrito.slingshot.MainActivity;
import com.solrito.slingshot.models.SSUser;
import com.solrito.slingshot.nativecallbacks.ClientList;
import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.network.SlingShotController;
import com.solrito.slingshot.uicallbacks.ClientListUpdateListener;
import com.solrito.slingshot.utils.LocalNotificationsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class SSLobbyView extends SSCollapsableLinearLayout implements ClientListUpdateListener {

	Context mContext;
	boolean lobbyIsEmpty=false;
	Collection<SSUser>newClientsForClientList;
	Collection<SSUser>updatedClientList;
	Collection<SSUser>currentClientList;
	int cellsToAddIndex=2;
	/**
	 * The cells currently in the lobby; every lookup by devicePK walks this list in order.
	 */
	ArrayList<SSControlUserLobbyCell> activeLobbyCells = new ArrayList<SSControlUserLobbyCell>();
	MainActivity activityReference;
	boolean needUpdatedSessionUsers=false;
	
	public SSLobbyView(Context context) {
		super(context);
		init(context);
	}
	public SSLobbyView(Context context,AttributeSet attrs){
		super(context,attrs);
		init(context);
	}
	public SSLobbyView(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		init(context);
	}
	
	public void setActivityReference(MainActivity activity){
		activityReference=activity;
	}
	public void init(Context context){
		mContext = context;
	}
	
	/**
	 * Registers activity callbacks on a new ClientList and makes this view the session
	 * controller's listener; activityReference is passed on here, so it must be set first.
	 */
	public void initClientUpdateListener(){
		ClientList cl=new ClientList();
		cl.registerActivityCallbacks(activityReference);
		SSSessionController.getSessionControllerInstance(mContext).setClientListUpdateListener(this);
	}
	
	public void testClientListUpdate(ArrayList<HashMap<String,Object>>clientList){

		
	}
	
	/**
	 * Every cell whose user has the same devicePK, ignoring case, receives the new user object on
	 * the UI thread; when no cell matches, nothing happens and no cell is created.
	 */
	public void updateUserCell(SSUser user){
		
		for(final SSControlUserLobbyCell cell:activeLobbyCells){
			if(cell.userForCell.devicePK.equalsIgnoreCase(user.devicePK)){
				final SSUser u=user;
				
				activityReference.runOnUiThread(new Runnable(){
					
					@Override
					public void run(){
						
						cell.setUserForCell(u);
					}
				});
			}
		}
		
	}
	
	/**
	 * Only cells where both devicePKs are non-null and equal ignoring case are collected. Removing
	 * the view and showing the leave notice are posted to the UI thread, so they run after this
	 * method has already dropped the cells from the list.
	 */
	public void removeUserCellFromLobbyView(final SSUser user){
		ArrayList<SSControlUserLobbyCell> removedCells = new ArrayList<SSControlUserLobbyCell>();
		
		for(final SSControlUserLobbyCell cell:activeLobbyCells){
			if(cell.userForCell.devicePK!=null && user.devicePK!=null){
				if(cell.userForCell.devicePK.equalsIgnoreCase(user.devicePK)){
					removedCells.add(cell);
					activityReference.runOnUiThread(new Runnable(){
						
						@Override
						public void run(){
							cell.removeUserLobbyCell();
							
							removeView(cell);
							
								
								// The app user's own departure shows no notification.
								if(!user.devicePK.equalsIgnoreCase(SlingShotController.getInstance(mContext).getAppUser().devicePK)){
									HashMap<String, Object>notificationOptions=new HashMap<String, Object>();
									notificationOptions.put("title", "Slingshot");
									notificationOptions.put("message", String.format("%s left the session", user.displayName));
									LocalNotificationsHelper.buildAndDisplayNotificationWithOptions(notificationOptions, mContext);
								}
						}
					});
				}
			}
		}
		// The removed cells leave the list too, once the loop over it is done.
		activeLobbyCells.removeAll(removedCells);
	}
	
	/**
	 * Keeps only cells whose user is both host and current app user, so a host on another device
	 * is removed too. Unlike the other methods, this calls removeView directly, so it must be
	 * called on the UI thread.
	 */
	public void removeAllButAppAndHostUsers(){
		ArrayList<SSControlUserLobbyCell> removedCells = new ArrayList<SSControlUserLobbyCell>();
		for(SSControlUserLobbyCell mUserCell:activeLobbyCells){
			SSUser mUser=mUserCell.userForCell;
			if(!(mUser.isHost && mUser.isCurrentAppUser)){
				removeView(mUserCell);
				removedCells.add(mUserCell);
			}
		}
		activeLobbyCells.removeAll(removedCells);
	}
	
	/**
	 * The cell is created and added to activeLobbyCells on the calling thread, but it is attached
	 * and given its user on the UI thread. For a short time the list therefore holds a cell that
	 * is not yet in the layout and whose userForCell is not yet set.
	 */
	public void addUserCellToLobbyView(final SSUser user){
		final SSControlUserLobbyCell lobbyCell = new SSControlUserLobbyCell(mContext);
		
		lobbyCell.mActivity=activityReference;
		
		lobbyCell.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// A click on a cell only increments cellsToAddIndex.
				cellsToAddIndex++;
			}
			
		});
		
		activityReference.runOnUiThread(new Runnable(){
			
			@Override
			public void run(){
				addView(lobbyCell);
				lobbyCell.addUserLobbyCell();
				lobbyCell.setUserForCell(user);
				// Users added before the controller's client list is loaded are added silently, so
				// the first batch does not announce everyone already in the session.
				if(SSSessionController.getSessionControllerInstance(mContext).clientListLoaded){
					if(!user.devicePK.equalsIgnoreCase(SlingShotController.getInstance(mContext).getAppUser().devicePK)){
						HashMap<String, Object>notificationOptions=new HashMap<String, Object>();
						notificationOptions.put("title", "Slingshot");
						notificationOptions.put("message", String.format("%s joined the session", user.displayName));
						LocalNotificationsHelper.buildAndDisplayNotificationWithOptions(notificationOptions, mContext);
					}
				}
			}
		});
		activeLobbyCells.add(lobbyCell);
		}
	
	/**
	 * Returns the first user in updatedClientList whose devicePK matches ignoring case, or null
	 * when none does.
	 */
	private SSUser getUserFromUpdatedClientListByDevicePK(String devicePK){
		SSUser client=null;
		for(SSUser lClient:updatedClientList){
			if(lClient.devicePK.equalsIgnoreCase(devicePK)){
				client=lClient;
				break;
			}
		}
		return client;
	}
	
	/**
	 * Linear search for the first cell whose user's devicePK matches ignoring case; returns null
	 * when there is no match.
	 */
	public SSControlUserLobbyCell getLobbyCellForUser(SSUser user){
		SSControlUserLobbyCell c=null;
		for(SSControlUserLobbyCell cell:activeLobbyCells){
			if(cell.userForCell.devicePK.equalsIgnoreCase(user.devicePK)){
				c=cell;
				break;
			}
				
		}
		return c;
	}
	
	public void didUpdateConnectedUsers(HashMap<String, Object> updatedUserInfo) {
		
		// The map must hold both keys with ArrayList<SSUser> values; a missing key gives null and
		// a NullPointerException in the loop below.
		ArrayList<SSUser> addedUsers = (ArrayList<SSUser>) updatedUserInfo.get("addedUsers");
		
		for(SSUser addedUser : addedUsers){
			addUserCellToLobbyView(addedUser);
		}
		
		ArrayList<SSUser> removedUsers = (ArrayList<SSUser>) updatedUserInfo.get("removedUsers");
		// removeUserCellFromLobbyView rescans all cells itself and takes them out of the list, so
		// it is called once per removed user that has a cell.
		for(SSUser removedUser : removedUsers){
			// The break leaves this loop right after removeUserCellFromLobbyView has changed
			// activeLobbyCells; iterating further would throw ConcurrentModificationException.
			for(SSControlUserLobbyCell userCell : activeLobbyCells){

				if(userCell.userForCell.devicePK.equalsIgnoreCase(removedUser.devicePK)){
					removeUserCellFromLobbyView(removedUser);
					break;
				}
			}
		}
	}
	public void didUpdateUserInfo(SSUser user) {
		updateUserCell(user);
	}

}
