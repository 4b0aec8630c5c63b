package com.solrito.slingshot;

import android.content.Context;

import com.solrito.slingshot.models.SSSessionFile;
import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.network.SlingShotController;
import com.solrito.slingshot.uicallbacks.DocumentUpdatedFileListListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Class to manage file queue for session,
 * including starting upload / download, receiving bytes
 * and emitting progress back via a listener
 */
public class SSFileManager  {

    public interface SSFileManagerListener {

        void SSFileManagerCallback(SSSessionFile file, float progress, boolean status, String errors);
    }

    Context mContext;
    SlingShotController uc;
    boolean mEnabled = false;
    // Singleton reference
    static SSFileManager instance;


    public Collection<SSSessionFile> fileList;
    HashMap<String, HashMap<String, Object>> fileInfo;

    /**
     * Lazy singleton: the first caller's context is kept and later contexts are ignored. The
     * public constructor creates separate instances that are not stored here.
     */
    public static SSFileManager getInstance(Context context) {
        if (instance == null) {
            instance = new SSFileManager(context);
        }

        return instance;
    }

    public SSFileManager(Context context) {
        mContext = context;

        uc = SlingShotController.getInstance(mContext);

        init();
    }


    /**
     * This resets both collections and sets mEnabled true without registering a listener. A
     * following setEnabled(true) therefore returns early; the session listener is registered only
     * on a false-to-true change.
     */
    public void init() {
        fileList = new ArrayList<SSSessionFile>();
        fileInfo = new HashMap<String, HashMap<String, Object>>();
        mEnabled = true;
    }

    private DocumentUpdatedFileListListener fileListListener;

    public void setEnabled(boolean enabled) {
        if(mEnabled != enabled) {
            mEnabled = enabled;
        }
        else return; // nothing changing

        if(mEnabled) {
            // Add listeners to session controller
            fileListListener = new DocumentUpdatedFileListListener() {
                @Override
                public void didReceiveUpdatedDocumentList(HashMap<String, Object> documentList) {
                }

                @Override
                public void didReceiveUpdatedDocumentList(HashMap<String, Object>[] documentList) {

                }

                @Override
                public void didReceiveFileDataForFileId(byte[] fileBytes, int fileId, String error) {
                }



                @Override
                public void didReceiveFileControl(HashMap<String, Object> fileInfo) {
                    // Only file-control messages are acted on; the other callbacks do nothing.
                    handleFileControlWithInfo(fileInfo);
                }
            };
            SSSessionController.getSessionControllerInstance(mContext).setDocumentListListener(fileListListener);
        }
        else {
            // clear listeners
            fileListListener = null;
            SSSessionController.getSessionControllerInstance(mContext).setDocumentListListener(null);
        }
    }

    /**
     * Files are matched by fileId, and the first match wins. Status 4 or 9 ends the transfer: the
     * listener gets progress 100 and status true. On 9 it also gets the passed error, or the
     * download-failed text when none was passed. The fileInfo entry, keyed by file.toString(), is removed whether or
     * not a listener existed.
     */
    public void handleFileDataForStream(byte[] streamBytes, int fileId, String error) {
        // Determine which file this was for
        SSSessionFile matchingFile = null;

        for(SSSessionFile file : fileList) {
            if(file.fileId == fileId) {
                matchingFile = file; break;

            }
        }
        if(matchingFile != null) {
        matchingFile.appendFilePacket(streamBytes);
        // Check if file download is completed (4) or has failed (9)
        if(matchingFile.SSSessionFileStatus == SSSessionFile.SSSessionFileStatusDownloaded || matchingFile.SSSessionFileStatus == SSSessionFile.SSSessionFileStatusDownloadFailed) {
            String fileString = matchingFile.toString();
            HashMap<String, Object> fInfo = fileInfo.get(matchingFile.toString());
            if(fInfo != null) {
                // dispatch to UI if found handler
                SSFileManagerListener listener = (SSFileManagerListener) fInfo.get("listener");
                if(listener != null) {
                    String theError = "";
                    if(matchingFile.SSSessionFileStatus == SSSessionFile.SSSessionFileStatusDownloadFailed) {
                        if(error == null || error.length() == 0)
                            theError = mContext.getString(R.string.error_file_download_failed);
                        else
                            theError = error;
                    }
                    listener.SSFileManagerCallback(matchingFile, 100, true, theError);
                }
            }

            fileInfo.remove(fileString);
        }
        }
    }

    public void handleFileControlWithInfo(HashMap<String, Object> control) {
        if(control != null) {
            // Data from file control
            int fid = Integer.parseInt(String.valueOf(control.get("fid")));

            // File name ensures we don't match on multiple files being uploaded
            String fileName = (String) control.get("fn");
            String checksum = "";
            // if checksum in there, we just need to set info on file and return
            if (control.containsKey("checksum")) {
                checksum = (String) control.get("checksum");
            }
            // A control with a nonempty checksum only marks the first status-5 file of that name
            // (case-insensitive) as status 3, then returns. err, fs and the other fields are not
            // read.
            if(checksum.length() > 0) {
                // Find file that was just uploaded and add checksum so we can mark
                // it as being finished
                SSSessionFile matchingFile = null;

                for(SSSessionFile file : fileList) {
                    if(file.fileName.equalsIgnoreCase(fileName) && file.SSSessionFileStatus == SSSessionFile.SSSessionFileStatusUploadWaitingOnControlResponse) {
                        matchingFile = file; break;

                    }
                }
                if(matchingFile != null) {
                    matchingFile.checksum = checksum;
                    // flag as ready to be marked as finished
                    matchingFile.SSSessionFileStatus = SSSessionFile.SSSessionFileStatusDownloading;
                }

                return;
            }


            String err = (String) control.get("err");
            String errorMessage = "";
            // Check for 'errMsg' field
            if (control.get("errMsg") != null) {
                errorMessage = (String) control.get("errMsg");
            }

            String fs =  (String) control.get("fs");
            String isComplete =  (String) control.get("complete");
            String rPacketIndex =  (String) control.get("packetIndex");



            // These four fields are cast to String, so they must arrive as strings. A missing one
            // makes parseInt throw NumberFormatException, and nothing below runs.
            int error = Integer.parseInt(err);
            int fSize = Integer.parseInt(fs);
            int complete = Integer.parseInt(isComplete);
            int pktIndex = Integer.parseInt(rPacketIndex);

            // Determine which file this is for and set / update SSFile

            SSSessionFile matchingFile = null;

            // Packet index 0 is the reply to the upload start. The file is matched by name, size,
            // status 5 and the unassigned id -1, then given the server id. With two uploads of
            // equal name and size, the earlier one in fileList gets it. Later packets are matched
            // by id alone.
            if(pktIndex == 0) {
                // Find file that was just uploaded
                for(SSSessionFile file : fileList) {
                    if(file.fileName.equalsIgnoreCase(fileName) && file.SSSessionFileStatus == SSSessionFile.SSSessionFileStatusUploadWaitingOnControlResponse
                            && file.fileSize == fSize && file.fileId == -1) {
                        matchingFile = file; break;

                    }
                }
                if(matchingFile != null) {
                    matchingFile.fileId=fid;
                }
            }
            else {
                // Check fid to see which file this matches to
                // if none found, it wasn't from upload

                for(SSSessionFile file : fileList) {
                    if(file.fileId == fid) {
                        matchingFile = file; break;
                    }
                }
            }

            // complete 1 moves a matched file to 7 from any status. complete 0 moves only status 5
            // to 2.
            if(complete == 1 && matchingFile != null) {
                // upload finished
                matchingFile.SSSessionFileStatus = SSSessionFile.SSSessionFileStatusFinishedUpload;
            } else {
                if(matchingFile != null && complete == 0 && matchingFile.SSSessionFileStatus == SSSessionFile.SSSessionFileStatusUploadWaitingOnControlResponse) {
                    // upload started, now sending file bytes
                    matchingFile.SSSessionFileStatus = SSSessionFile.SSSessionFileStatusUploading;
                }
            }

            // Check complete int which determines if we have uploaded all of the packets to
            // the server and are ready to initialize streaming file download

            if(matchingFile != null && error == 0 && matchingFile.SSSessionFileStatus == SSSessionFile.SSSessionFileStatusUploading) {
                // Each error-free control for a status-2 file sends exactly one more packet, so
                // the upload is paced by the replies.
                uploadFile(matchingFile);
            } else if (matchingFile != null && error == 0 && matchingFile.SSSessionFileStatus == SSSessionFile.SSSessionFileStatusFinishedUpload) {

                matchingFile.cleanUpFinishedUpload();

                HashMap<String, Object> fInfo = fileInfo.get(matchingFile.toString());
                if(fInfo != null) {
                    SSFileManagerListener fmListener = (SSFileManagerListener) fInfo.get("listener");
                    if(fmListener != null) {
                        fmListener.SSFileManagerCallback(matchingFile, 100, true, null);
                    }
                }
                // The entry is removed even when no listener was registered, so the same file can
                // be tracked again.
                fileInfo.remove(matchingFile.toString());

            } else if (error != 0 && errorMessage != null && matchingFile != null) {
                // On error, status 8 is set only if the file was tracked. The entry is removed
                // either way.
                HashMap<String, Object> fInfo = fileInfo.get(matchingFile.toString());
                if(fInfo != null) {
                    // upload failed
                    matchingFile.SSSessionFileStatus = SSSessionFile.SSSessionFileStatusUploadFailed;
                    SSFileManagerListener fmListener = (SSFileManagerListener) fInfo.get("listener");
                    if(fmListener != null) {
                        String theError = mContext.getString(R.string.error_file_upload_failed);
                        fmListener.SSFileManagerCallback(matchingFile, 100, true, theError);
                    }
                }
                fileInfo.remove(matchingFile.toString());
            }

        }
    }


    public void cancelFileTransfers() {
    }

    public void uploadFiles(SSSessionFile[] files) {
        
    }

    /**
     * Sends the next packet of the file under its session file id.
     */
    public void uploadFile(SSSessionFile file) {
        if(file != null) {
            try {
                // On IOException the trace is printed, no packet is sent and no listener is
                // called.
                byte[] stream = file.nextPacket();
                SSSessionController.getSessionControllerInstance(mContext).getDocumentListNativeCallback().sendFileBytesForFile(stream, file.fileId, stream.length);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void uploadFilePacket(byte[] fileBytes, int bytesReadCount, int fileId) {
        SSSessionController.getSessionControllerInstance(mContext).getDocumentListNativeCallback().sendFileBytesForFile(fileBytes, fileId, fileBytes.length);

    }

    public void downloadFiles(SSSessionFile[] files) {
    }

    public void uploadFileWithListener(SSSessionFile file, SSFileManagerListener listener) {

        if (file != null) {
            // file.toString() is the tracking key. A second upload with the same key while the
            // first is tracked gets progress 0, status false and an error text instead.
            HashMap<String, Object> existingInfo = fileInfo.get(file.toString());
            if (existingInfo == null) {
                // This runs before fileData.length and the fields passed to
                // configureFileControlWithData are read. Status is then set to 5, which
                // handleFileControlWithInfo requires to match the reply.
                file.prepareForUpload();


                // upload started
                file.SSSessionFileStatus = SSSessionFile.SSSessionFileStatusUploadWaitingOnControlResponse;
                file.userId = Integer.toString(uc.getAppUser().userId);
                file.userDeviceId = uc.getAppUser().devicePK;


                HashMap<String, Object> info = new HashMap<String, Object>();
                info.put("fileTotalSize", file.fileData.length);
                info.put("bytesSentRecv", 0);
                info.put("file", file);
                info.put("status", "upload");

                if (listener != null) {
                    info.put("listener", listener);
                }

                // The entry is tracked before the control is sent, so the reply handled in
                // handleFileControlWithInfo can find the listener.
                fileInfo.put(file.toString(), info);
                // Send file control to server to start upload and set info on file
                SSSessionController.getSessionControllerInstance(mContext).getDocumentListNativeCallback().configureFileControlWithData(file.fileName, file.fileSize, file.numberOfPackets, file.checksum, file.fileData.length);

                fileList.add(file);

                HashMap<String, Object> userInfo = new HashMap<String, Object>();

                userInfo.put("files", fileList);
                userInfo.put("addedFiles", file);

                // Listeners receive the whole fileList under "files" and the new file under
                // "addedFiles".
                SSSessionController.getSessionControllerInstance(mContext).getDocumentListListener().didReceiveUpdatedDocumentList(userInfo);
            } else {
                // Notify user this file is already being uploaded
                if (listener != null) {
                    String error = "This file is already being uploaded";
                    listener.SSFileManagerCallback(file, 0, false, error);
               }
            }
        }

    }

    public void addFileToFileManager(SSSessionFile f) {
        // There is no duplicate check: adding the same file twice lists it twice, and id lookups
        // take the first.
        f.fileManager = this;
        fileList.add(f);
    }

    public void downloadFileWithListener(SSSessionFile file, SSFileManagerListener listener) {
        // Only start a download when no other transfer is in progress

        if (file != null && file.fileId != -1) {
            // Downloads need an assigned id (not -1) and start only when fileInfo is empty,
            // meaning no upload or download is tracked. Otherwise the call returns without
            // notifying anyone.
            if (fileInfo == null || fileInfo.size() <= 0) {


                file.SSSessionFileStatus = SSSessionFile.SSSessionFileStatusUploadWaitingOnControlResponse;
                file.prepareForDownload();

                HashMap<String, Object> info = new HashMap<String, Object>();
                info.put("fileTotalSize", file.fileSize);
                info.put("bytesSentRecv", 0);
                info.put("file", file);
                info.put("status", "download");

                if (listener != null) {
                    info.put("listener", listener);
                }

                fileInfo.put(file.toString(), info);

                HashMap<String, Object> command = new HashMap<String, Object>();
                command.put("fid", file.fileId);
                if (listener != null) {
                    // The listener gets progress 10 before the download command is sent.
                    listener.SSFileManagerCallback(file, 10, false, null);
                }
                // Send file download command to controller
                SSSessionController.getSessionControllerInstance(mContext).getDocumentListNativeCallback().sendDownloadFileCommandWithData(file.fileId);

            }
        }
    }


    public void deleteFile(SSSessionFile file) {
    }


    public void cancelFileDownload(SSSessionFile file) {
    }

    public void cancelFileUpload(SSSessionFile file) {

    }
}
