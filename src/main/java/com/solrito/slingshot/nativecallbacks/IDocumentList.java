/*
 * Declares activity registration and callbacks for an updated file list, control of one file, and
 * file data by id with a length and a success flag.
 */
package com.solrito.slingshot.nativecallbacks;

import android.app.Activity;

import java.util.HashMap;

public interface IDocumentList {
	void registerActivityCallbacks(Activity a);
	//File Model Callbacks
	void didReceiveUpdatedFileList(HashMap<String, Object> files[]);
	void didReceiveFileControl(HashMap<String, Object> file);
	void didReceiveFileDataForFileId(byte[] data, int dataLen, String fileId,int success);
}
