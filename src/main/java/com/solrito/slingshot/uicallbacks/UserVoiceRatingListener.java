/*
 * Callback reporting, for one stream id, the packets received along with low and high activity
 * figures.
 */
package com.solrito.slingshot.uicallbacks;

public interface UserVoiceRatingListener {
	public void didReceiveVoiceRatingForStreamId(int streamId,
			int currentPacketsRec, int lowActivity, int highActivity);

}
