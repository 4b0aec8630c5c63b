/*
 * Declares the callback that receives revision text and activity registration; DocumentRevision
 * implements both.
 */
package com.solrito.slingshot.nativecallbacks;

import android.app.Activity;

public interface IDocumentRevision {
	void didRecieveUpdatedDocumentRevisions(String revisions);
	void registerActivityCallbacks(Activity a);
}
