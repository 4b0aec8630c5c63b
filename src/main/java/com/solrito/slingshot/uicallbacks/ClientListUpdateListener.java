/*
 * Callbacks for changes to the connected-user list, passed as a string-keyed map, and for changes
 * to one user's details.
 */
package com.solrito.slingshot.uicallbacks;

import com.solrito.slingshot.models.SSUser;

import java.util.HashMap;

public interface ClientListUpdateListener {
	public void didUpdateConnectedUsers(HashMap<String, Object> connectedClient);
	public void didUpdateUserInfo(SSUser user);
}
