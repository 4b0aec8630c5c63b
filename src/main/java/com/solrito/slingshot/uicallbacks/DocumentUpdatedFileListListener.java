/*
 * Callbacks for document-list updates, given as one map or an array of maps, for a file's bytes
 * with its id and name, and for a file-control map.
 */
package com.solrito.slingshot.uicallbacks;

import java.util.HashMap;

public interface DocumentUpdatedFileListListener {
	public void didReceiveUpdatedDocumentList(HashMap<String, Object> updatedDocument);
	public void didReceiveUpdatedDocumentList(HashMap<String, Object>[] updatedDocumentArray);
	public void didReceiveFileDataForFileId(byte[] data, int fileId, String docName);
	
	public void didReceiveFileControl(HashMap<String, Object> obj);
}
