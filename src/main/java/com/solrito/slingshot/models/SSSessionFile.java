/*
 * Models one file moving through a transfer session, either outgoing from a content Uri or
 * incoming as described by a dictionary of short string keys. For uploads, a constructor hands the
 * object to the session's file manager, prepareForUpload reads the content once to compute an MD5
 * checksum and the packet count, and nextPacket is then called repeatedly to stream packet-sized
 * slices from input streams opened on its first call. For downloads, the dictionary constructor
 * sets the ready-for-download status, prepareForDownload creates the target file in the public
 * Downloads folder, and appendFilePacket gathers bytes in memory until the expected size arrives,
 * when writeFileData saves and opens them. sentBytes counts bytes moved in either direction and is
 * reset by each prepare step, so a prepare call must come before the packet calls.
 */
package com.solrito.slingshot.models;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.solrito.slingshot.SSFileManager;
import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.network.SlingShotController;
import com.solrito.slingshot.utils.MD5Helper;
import com.solrito.slingshot.utils.ValueFormatter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

public class SSSessionFile {

    /**
     * Integer states held in SSSessionFileStatus; the code here sets only ReadyForDownload,
     * Downloaded and DownloadFailed, and other states are left at the default of 0 (None).
     */
    public static final int   SSSessionFileStatusNone                            = 0;
    public static final int   SSSessionFileStatusReadyForDownload                = 1;
    public static final int   SSSessionFileStatusUploading                       = 2;
    public static final int   SSSessionFileStatusDownloading                     = 3;
    public static final int   SSSessionFileStatusDownloaded                      = 4;
    public static final int   SSSessionFileStatusUploadWaitingOnControlResponse  = 5;
    public static final int   SSSessionFileStatusDownloadWaitingOnControlResponse  = 6;
    public static final int   SSSessionFileStatusFinishedUpload                    = 7;
    public static final int   SSSessionFileStatusUploadFailed                      = 8;
    public static final int   SSSessionFileStatusDownloadFailed                      = 9;

    public int          fileId = -1;
    private Context mContext;
    public int          SSSessionFileStatus;
    public String       fileName;
    /**
     * Running byte count shared by upload and download; reset to 0 by both prepare methods and by
     * cancelDownload, and set to fileSize by cleanUpFinishedUpload.
     */
    public int          sentBytes = 0;
    private int         previousSentPacketSize;
    /**
     * nextPacket removes the entry for each packet index as that packet is produced;
     * cleanUpFinishedUpload drops the whole map.
     */
    private HashMap<Integer, Integer>          packetDataMap = new HashMap<Integer,Integer>();
    private int         sentPacketIndex;
    public int          numberOfPackets;
    /**
     * A packet holds up to 14 chunks of 1024 bytes, so prepareForUpload sets subPacketDataSize to
     * 14 * 1024 = 14336 bytes.
     */
    public int          maximumNumberOfChunksPerPacket = 14;
    public int          chunkSize = 1024;
    public int          subPacketDataSize;
    /**
     * Starts empty so appendFilePacket can concatenate onto it from the first packet.
     */
    public byte[]       fileData = new byte[0];
    public File         fileLocation;
    public String       fileType;

    public String filePath;

    public String       userId;
    public int          fileSize;
    public String       checksum;

    public String       userDeviceId;
    public boolean      canDelete;

    public Uri          fileUri;
    public SSFileManager fileManager;

    /**
     * Fields are filled and the upload registered only when the Uri is non-null; with a null Uri
     * the object keeps its defaults. theFileSize must parse as an int, or Integer.parseInt throws
     * NumberFormatException. The listener ignores every callback.
     */
    public SSSessionFile(Uri theFileLink, String theFileName, String theFileSize, Context c) {
        mContext = c;
        if (initWithFileData(theFileLink)) {

            this.fileManager = SSSessionController.getSessionControllerInstance(mContext).getFileManager();
            // Underscore, plus, colon and brace characters each become a hyphen, so "a_b:c.txt"
            // becomes "a-b-c.txt".
            this.fileName = theFileName.replaceAll("[_+:{}]","-");
            this.fileSize = Integer.parseInt(theFileSize);
            this.fileUri = theFileLink;
            this.userId  = Integer.toString(SlingShotController.getInstance(mContext).getAppUser().userId);
            this.fileManager.uploadFileWithListener(this, new SSFileManager.SSFileManagerListener() {
                @Override
                public void SSFileManagerCallback(SSSessionFile file, float progress, boolean success, String error) {

                }
            });


        }
    }

    /**
     * Registers for upload without setting fileUri, fileName or fileSize, so prepareForUpload
     * returns false for an object built this way because fileUri stays null.
     */
    public SSSessionFile(File theFileLocation, Context c){
        mContext = c;
        this.fileManager = SSSessionController.getSessionControllerInstance(mContext).getFileManager();
        this.fileManager.uploadFileWithListener(this, new SSFileManager.SSFileManagerListener() {
            @Override
            public void SSFileManagerCallback(SSSessionFile file, float progress, boolean success, String error) {

            }
        });
    }

    /**
     * The dictionary is parsed before the context is stored; initWithSRPData does not read
     * mContext.
     */
    public SSSessionFile(HashMap<String, Object> fileSRPDictionary, Context c){
        this.initWithSRPData(fileSRPDictionary);
        mContext = c;

    }

    /**
     * Fetches the file manager as a side effect even when the Uri is null; the result only reports
     * whether a Uri was given.
     */
    private boolean initWithFileData(Uri theFileLink){

        this.fileManager = SSSessionController.getSessionControllerInstance(mContext).getFileManager();
        if (theFileLink != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads keys fn, fid, fs, uid and dpk; fid and fs must be numeric strings, since a missing or
     * non-numeric value makes parseInt throw NumberFormatException. A null name or a fid of "-1"
     * returns false and leaves the status unchanged.
     */
    public boolean initWithSRPData(HashMap<String,Object> fileSRPDictionary) {

        this.fileName = (String) fileSRPDictionary.get("fn");
        this.fileId = Integer.valueOf(Integer.parseInt((String) fileSRPDictionary.get("fid")));
        this.fileSize = Integer.valueOf(Integer.parseInt((String) fileSRPDictionary.get("fs")));
        this.userId = (String) fileSRPDictionary.get("uid");
        this.userDeviceId = (String) fileSRPDictionary.get("dpk");

        if (this.fileName != null && this.fileId != -1) {
            this.SSSessionFileStatus = SSSessionFileStatusReadyForDownload;
            return true;
        } else {
            return false;
        }

    }

    /**
     * Picks the largest unit the size reaches and divides by it; 1536 bytes is at least 1024 but
     * below 1024 * 1024, so it is divided by 1024 to give 1.5 and formatted with the pattern
     * "#,###.0" followed by " KB". The int parameter limits inputs to about 2 GB.
     */
    public static String fileSizeDisplayWithSize(int fileSizeInBytes){
        int GB = 1024 * 1024 * 1024;
        int MB = 1024 * 1024;
        int KB = 1024;

        //This is more for display purposes. Dont want to display 500.0059 MB, its kinda disconcerting to see the random decimals!
        int decimalPlaces = 1;

        String sizeString;
        float dividerNum;
        String measurement;

        if(fileSizeInBytes >= GB){
            dividerNum = GB;
            measurement = "GB";
        }
        else if(fileSizeInBytes >= MB){
            dividerNum = MB;
            measurement = "MB";
        }
        else if(fileSizeInBytes >= KB){
            dividerNum = KB;
            measurement = "KB";
        }
        else {
            dividerNum = 1;
            measurement = "B";
        }

        double formattedFileSize = ((double) fileSizeInBytes / (dividerNum));
        // decimalPlaces is fixed at 1 here, so the pattern passed is always "#,###.0".
        sizeString = String.format("%s %s", ValueFormatter.formatDecimal("#,###." + ((decimalPlaces == 0) ? "" : "0"), (formattedFileSize)), measurement);
        return sizeString;
    }

    /**
     * Returns the file to a state from which a fresh download can start: the partial file is
     * deleted, and clearing filePath lets prepareForDownload, which only acts when filePath is
     * empty, create it again. fileData is null afterwards, so prepareForDownload must run before
     * appendFilePacket.
     */
    public void cancelDownload(){
        this.fileManager.cancelFileDownload(this);
        this.SSSessionFileStatus = SSSessionFileStatusReadyForDownload;
        this.removeFromDevice();
        // The next download creates the file anew.
        this.filePath = null;
        this.fileData = null;
        this.sentBytes = 0;
    }

    public void cancelUpload(){
        this.fileManager.cancelFileUpload(this);
    }

    /**
     * Returns false without deleting when the name resolves outside the Downloads folder (for
     * example "../x") or canonical paths cannot be computed; otherwise returns File.delete's
     * result, which is false when no such file exists.
     */
    public boolean removeFromDevice(){
        File file = null;
        // Downloads are written to the public Downloads folder (prepareForDownload).
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        file = new File(dir, this.fileName);
        try {
            if (!isInsideDirectory(dir, file)) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        return file.delete();
    }

    /**
     * The trailing separator keeps a sibling such as "Download2" from matching "Download", and
     * means the directory itself does not count as inside.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }


    /**
     * Reads the whole content once to compute the MD5 checksum, then derives the packet count from
     * fileSize as given to the constructor. A 20000-byte file needs ceil(20000/1024) = 20 chunks
     * and ceil(20/14) = 2 packets; a 0-byte file is forced to 1 chunk and 1 packet. IO exceptions
     * are caught and the method still returns true with the counts computed.
     */
    public boolean prepareForUpload() {

        if (this.fileUri != null) {
            //if its a file so upload it off disk
            File fileLoc = new File(this.fileUri.getPath());
            InputStream is = null;
            BufferedInputStream bufferedInputStream = null;
            try {
                is = mContext.getContentResolver().openInputStream(this.fileUri);
                bufferedInputStream = new BufferedInputStream(is);
                this.fileData = new byte[is.available()];
                sentBytes = 0;
                // The loop bound is the length of the file at the Uri's path, and each read asks
                // for as many bytes as the buffered stream reports available; a negative read (end
                // of stream) returns false before any checksum is set.
                while(sentBytes < fileLoc.length()) {
                    if (bufferedInputStream != null) {
                        int bytes = bufferedInputStream.read(this.fileData, sentBytes, bufferedInputStream.available());
                        if (bytes < 0) {
                            return false;
                        }
                        sentBytes += bytes;
                    }
                }
                // The stream has been read through; the checksum is taken over the bytes read.
                this.checksum = MD5Helper.getMD5(new ByteArrayInputStream(this.fileData, 0, sentBytes));

                bufferedInputStream.close();
                // The buffer is released after hashing; nextPacket rereads the content through its
                // own stream.
                this.fileData = new byte[0];

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
            }

            int numberOfDataChunks = (int) Math.ceil(this.fileSize/(double)this.chunkSize);
            if (numberOfDataChunks == 0) {
                numberOfDataChunks = 1;
            }

            int numberOfPackets = (int) Math.ceil(numberOfDataChunks / (double) this.maximumNumberOfChunksPerPacket);
            if (numberOfPackets == 0) {
                numberOfPackets = 1;
            }

            this.numberOfPackets = numberOfPackets;
            this.sentPacketIndex = 0;

            this.subPacketDataSize = this.maximumNumberOfChunksPerPacket * this.chunkSize;
            // Reset so nextPacket's remaining-bytes arithmetic starts from the beginning of the
            // file.
            this.sentBytes = 0;

            return true;

        } else {
            return false;
        }
    }


    /**
     * Each call returns the next slice of the content, reading from streams opened on the first
     * call and kept in fields. For 20000 bytes with 14336-byte packets the calls return 14336
     * bytes, then 5664 bytes, then an empty array once sentPacketIndex reaches numberOfPackets, at
     * which point the streams are closed.
     */
    public byte[] nextPacket() throws IOException{
        int totalNumberOfSentPackets = this.sentPacketIndex;

        byte[] buffer = new byte[0];

        if (totalNumberOfSentPackets < this.numberOfPackets) {

            if (inputStream == null) {
                inputStream = mContext.getContentResolver().openInputStream(this.fileUri);
            }

            if (bis == null) {
                bis = new BufferedInputStream(inputStream);
            }

            buffer = new byte[this.subPacketDataSize];

            // With 20000 bytes and 14336 already sent, 5664 remain, which is less than 14336, so
            // the last buffer is sized to 5664.
            if (this.fileSize - sentBytes < this.subPacketDataSize) {
                //need to handle the case where the remaining file bytes are less than the packet size
                //in this case set the subPacketDataSize to be equal to whatever is remaining
                buffer = new byte[this.fileSize - sentBytes];
            }

            // A read may return fewer bytes than asked: read until the packet is full or the file
            // ends, and send only what was read.
            int read = 0, n;
            while (read < buffer.length && (n = bis.read(buffer, read, buffer.length - read)) > 0) {
                read += n;
            }
            // Trimming when the stream ends early keeps the returned array and sentBytes in step
            // with the bytes actually read.
            if (read < buffer.length) {
                buffer = Arrays.copyOf(buffer, read);
            }
            this.previousSentPacketSize = read;
            this.sentBytes += this.previousSentPacketSize;

            if (buffer != null) {
                this.packetDataMap.remove(sentPacketIndex);
                // Advancing the index is what eventually sends a call into the closing branch
                // below.
                this.sentPacketIndex++;
            }

        } else {
            //we have sent the last packet so we close the streams
            if (bis != null) {
                bis.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }

        return buffer;
    }


    /**
     * Acts only when filePath is empty, and returns true only when a new file was created in
     * Downloads. If the file already exists, it logs, returns false and leaves filePath unset,
     * though fileLocation is still assigned; a name resolving outside Downloads also returns
     * false.
     */
    public boolean prepareForDownload(){

        if (this.filePath == null || this.filePath.length() == 0) {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File location = new File(downloadsDir, this.fileName);
            try {
                if (!isInsideDirectory(downloadsDir, location)) {
                    return false;
                }
                fileLocation = location;
                boolean fileCreated = fileLocation.createNewFile();
                if (fileCreated == false) {
                    Log.d("Slingshot:", "File already exists!");

                } else {
                    this.filePath = fileLocation.getAbsolutePath();
                    this.sentBytes = 0;
                    this.fileData = null;
                    this.fileData = new byte[0];
                    // Sized to the expected file size; appendFilePacket gathers data in fileData
                    // instead.
                    baos = new ByteArrayOutputStream(this.fileSize);
                }

                return fileCreated;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Upload streams, opened by the first nextPacket call and closed by the call after the last
     * packet.
     */
    InputStream inputStream = null;
    BufferedInputStream bis = null;
    ByteArrayOutputStream baos;

    /**
     * Each call copies the accumulated array plus the new packet into a fresh array, so the total
     * copying grows with the square of the number of packets. The file is written only when
     * sentBytes equals fileSize exactly; a 20000-byte file received as 14336 then 5664 bytes is
     * written on the second call.
     */
    public void appendFilePacket(byte[] buffer){
        byte[] filePacket = buffer;

        byte[] b = new byte[this.fileData.length + filePacket.length];
        System.arraycopy(this.fileData, 0, b, 0, this.fileData.length);
        System.arraycopy(filePacket, 0, b, this.fileData.length, filePacket.length);
        this.fileData = b;

        sentBytes += filePacket.length;
        if (sentBytes == this.fileSize) {
            //here we set the file data to be saved to disk so in the SSSession, we know when to call the finished callback
            writeFileData();
        }
    }

    /**
     * Case-insensitive so hex digests printed in different letter case still match; checksum1 must
     * be non-null.
     */
    public boolean compareFileChecksums(String checksum1, String checksum2) {
        if(checksum1.equalsIgnoreCase(checksum2)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Writes fileData to fileLocation, which prepareForDownload must have set. A failure on close
     * sets DownloadFailed, but the length check below assigns the final status in every case.
     */
    public void writeFileData() {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(this.fileLocation));
            bos.write(this.fileData);

            StringBuffer sb = new StringBuffer();
            for (int x = 0; x < fileData.length; x++) {
                int value = fileData[x];
                sb.append(Integer.toHexString(value));

            }


            bos.flush();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (FileNotFoundException e) {
                this.SSSessionFileStatus = SSSessionFileStatusDownloadFailed;
                e.printStackTrace();
            } catch (IOException e) {
                this.SSSessionFileStatus = SSSessionFileStatusDownloadFailed;
                e.printStackTrace();
            }
        }


        // Success is decided by comparing the file's length on disk with the length of the
        // in-memory data; on a match the status becomes Downloaded and the file is opened.
        boolean checksumMatches = (this.fileLocation.length() == this.fileData.length);

        if(checksumMatches){
            this.SSSessionFileStatus = SSSessionFileStatusDownloaded;
            openFile(this.fileLocation);
        }
        else{
            this.SSSessionFileStatus = SSSessionFileStatusDownloadFailed;

        }
    }


    public void openFile(File fileLocation){
        if (fileLocation != null) {

            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            String mimeType = "";
            String extension = MimeTypeMap.getFileExtensionFromUrl(fileLocation.getName());

            mimeType = myMime.getMimeTypeFromExtension(extension);
            if (mimeType == null) {
                mimeType = "*/*";  //workaround for default useage
            }

            try {
                newIntent.setAction(Intent.ACTION_VIEW);
                if (this.fileLocation != null) {
                    newIntent.setDataAndType(Uri.fromFile(this.fileLocation), mimeType);
                } else {
                    newIntent.setDataAndType(Uri.fromFile(fileLocation), mimeType);
                }
                mContext.startActivity(newIntent);
            } catch (ActivityNotFoundException e) {
                mimeType = "*/*";  //workaround for default useage
                newIntent.setAction(Intent.ACTION_VIEW);
                if (this.fileLocation != null) {
                    newIntent.setDataAndType(Uri.fromFile(this.fileLocation), mimeType);
                } else {
                    newIntent.setDataAndType(Uri.fromFile(fileLocation), mimeType);
                }
                mContext.startActivity(newIntent);
            }

        }
    }


    /**
     * Opens the upload source by its content Uri, which must be non-null; there is no fallback
     * retry here, so an ActivityNotFoundException reaches the caller.
     */
    public void openFile(){
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        String mimeType = "";

        String extension = MimeTypeMap.getFileExtensionFromUrl(this.fileUri.toString());

        mimeType = myMime.getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = "*/*";  //workaround for default useage
        }
        newIntent.setAction(Intent.ACTION_VIEW);
        newIntent.setDataAndType(this.fileUri, mimeType);
        mContext.startActivity(newIntent);

    }

    private void handleFileNameCollision(){

    }

    /**
     * Records every byte as sent by setting sentBytes to fileSize, and drops the packet map and
     * data buffer.
     */
    public void cleanUpFinishedUpload() {
        this.sentBytes = this.fileSize;
        this.packetDataMap = null;
        this.fileData = null;
    }


}
