/*
 * Receives each request's result, or null on failure, with the caller's label.
 */
package com.solrito.slingshot.network;

public interface NetworkRunnableHandler {
	public void runnableReceivedResponse(NetworkRunnable runnable, Object object, String context);
}
