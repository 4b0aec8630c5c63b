/*
 * Declares registration with MainActivity and a callback carrying the client list as an array of
 * maps.
 */
package com.solrito.slingshot.nativecallbacks;

import com.solrito.slingshot.MainActivity;

import java.util.HashMap;

public interface IClientList {
	void registerActivityCallbacks(MainActivity a);
	
	void didUpdateClientList(HashMap<String, Object>[] genClients);
}
