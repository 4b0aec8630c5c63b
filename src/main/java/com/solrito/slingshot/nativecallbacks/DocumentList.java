/*
 * Connects native file sharing to the UI. Native code delivers the file list, file data and
 * file-control messages, and each is passed to the session controller's document-list listener.
 * The native methods send file setup, file bytes and download requests the other way. Every
 * callback reaches the controller through the activity, so the activity must be set first, by the
 * activity constructor or registerActivityCallbacks.
 */
package com.solrito.slingshot.nativecallbacks;

import android.app.Activity;

import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.network.SlingShotController;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class DocumentList implements IDocumentList {

    private SlingShotController uc;
    private Activity _a;

    @Override
    public void registerActivityCallbacks(Activity activity) {

        _a = activity;
        uc = SlingShotController.getInstance(_a.getBaseContext());
    }

    @Override
    public void didReceiveUpdatedFileList(HashMap<String,Object>[] files) {

        // The list is stored on the controller before the listener runs, so the listener can read
        // it from there.
        SSSessionController.getSessionControllerInstance(_a).documentList = files;
        SSSessionController.getSessionControllerInstance(_a).getDocumentListListener().didReceiveUpdatedDocumentList(files);
    }

    @Override
    public void didReceiveFileDataForFileId(byte[] data, int fileId, String error, int capacity) {
        // The capacity argument is dropped; only the data, file id and error reach the listener.
        SSSessionController.getSessionControllerInstance(_a).getDocumentListListener().didReceiveFileDataForFileId(data,fileId,error);
    }

    @Override
    public void didReceiveFileControl(HashMap<String,Object> ref) {
        SSSessionController.getSessionControllerInstance(_a).getDocumentListListener().didReceiveFileControl(ref);
    }

    public DocumentList(Activity activity)
    {
        _a = activity;
        registerInstance(new WeakReference<>(this));
        registerActivityCallbacks(_a);
    }

    public DocumentList() {
        registerInstance(new WeakReference<>(this));
    }


    /**
     * Native members
     */
    public native void configureFileControlWithData(String filePath, int fileSize, int chunkSize, String name, int streamId);

    public native void sendFileBytesForFile(byte[] fileData, int fileId, int length);

    public native void sendDownloadFileCommandWithData(int fileId);

    private native void registerInstance(WeakReference<DocumentList> weakReference);
}
