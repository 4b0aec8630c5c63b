/*
 * Callback with no arguments, signalling that a session has been joined.
 */
package com.solrito.slingshot.uicallbacks;

public interface SessionJoinedListener {
	public void sessionJoined();
}
