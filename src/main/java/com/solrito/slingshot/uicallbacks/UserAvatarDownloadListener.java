/*
 * Callback that hands over a downloaded avatar image together with the id of its user.
 */
package com.solrito.slingshot.uicallbacks;

import android.graphics.drawable.Drawable;

public interface UserAvatarDownloadListener {
	public void userAvatarDownloadComplete(Drawable avatar, int userId);

}
