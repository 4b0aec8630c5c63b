/*
 * A clickable row for one shared session file, showing its name, its formatted size and either a
 * progress spinner or a chevron. initControlViewCellWithFile must run before the other methods,
 * because it loads the slide animations and finds the child views they use.
 * updateDocumentCellStatus refreshes the row on the UI thread from the file's status. onClick acts
 * on that same status: it opens a file, asks before cancelling a transfer, offers open or delete
 * after an upload, or starts a download. Cancel and delete go through native methods keyed by
 * fileId.
 */
package com.solrito.slingshot.customviews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrito.slingshot.R;
import com.solrito.slingshot.SSFileManager;
import com.solrito.slingshot.models.SSSessionFile;

public class SSControlDocumentCell extends RelativeLayout implements View.OnClickListener{
	
	/**
	 * Shared by the display and click logic; both read its SSSessionFileStatus on every refresh
	 * and every tap.
	 */
	public SSSessionFile file;
	private TextView fileNameText;
	private TextView fileSizeText;
	private ProgressBar progressIndicator;
	private ImageView chevron;
	public int controlViewCellType = SSControlDocumentCell.CONTROL_VIEW_CELL_TYPE_ICON_ONE_LINE_WITH_BADGES;
	private Animation slideIn;
	private Animation slideOut;
	public static final int CONTROL_VIEW_CELL_TYPE_ICON_ONE_LINE_WITH_BADGES = 0;
	/**
	 * Counter for startProgressBar; it is never reset, so a second call continues from where the
	 * first stopped.
	 */
	private int mProgress = 0;
	public boolean fileIsDownloaded = false;
	private Context mContext;
	
	/**
	 * Swaps the backing file without touching the views; the text changes only on the next
	 * updateDocumentCellStatus.
	 */
	public void setFile(SSSessionFile file){
		this.file = file;
	}
	
	/**
	 * Every constructor inflates into this and registers the cell as its own click listener, so
	 * the v passed to onClick is this cell; the context must be an Activity.
	 */
	public SSControlDocumentCell(Context c) {
		super(c);
		((Activity)this.getContext()).getLayoutInflater().inflate(R.layout.control_view_cell_type_document, this);
		this.setClickable(true);
		this.setOnClickListener(this);
		this.mContext = c;
	}
	
	public SSControlDocumentCell(Context context,AttributeSet attrs){
		super(context,attrs);
		((Activity)this.getContext()).getLayoutInflater().inflate(R.layout.control_view_cell_type_document, this);
		this.setClickable(true);
		this.setOnClickListener(this);
		this.mContext = context;
	}
	
	public SSControlDocumentCell(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		((Activity)this.getContext()).getLayoutInflater().inflate(R.layout.control_view_cell_type_document, this);
		this.setClickable(true);
		this.setOnClickListener(this);
		this.mContext = context;
	}
	
	public void initControlViewCellWithFile(SSSessionFile file){
		this.file = file;
		
		slideIn = AnimationUtils.loadAnimation(this.mContext, R.anim.lobby_cell_incoming);
		slideOut = AnimationUtils.loadAnimation(this.mContext, R.anim.lobby_cell_outgoing);
		progressIndicator = (ProgressBar)this.findViewById(R.id.DocumentProgressIndicator);
		chevron = (ImageView)this.findViewById(R.id.Chevron);
		
		fileNameText = (TextView)this.findViewById(R.id.FileName);
		fileSizeText = (TextView)this.findViewById(R.id.FileSize);
		fileNameText.setText(file.fileName);
		fileSizeText.setText(SSSessionFile.fileSizeDisplayWithSize(file.fileSize));
		// Tagging with fileId lets a parent find this cell with findViewWithTag(fileId).
		this.setTag(file.fileId);
	}
	
	public void addUserLobbyCell(){
		
		this.setVisibility(View.VISIBLE);
		this.startAnimation(slideIn);
	}
	
	/**
	 * Visibility becomes GONE straight after the slide-out animation starts.
	 */
	public void removeUserLobbyCell(){
		this.startAnimation(slideOut);
		this.setVisibility(View.GONE);
	}
	
	public void addDocumentCell(){
		this.setVisibility(View.VISIBLE);
		this.startAnimation(slideIn);
	}
	
	public void removeDocumentCell(){
		this.startAnimation(slideOut);
		this.setVisibility(View.GONE);
	}
	
	/**
	 * Wrapped in runOnUiThread so transfer callbacks on any thread may call it. Downloaded and
	 * FinishedUpload show the chevron; the downloading, uploading and both waiting-on-control
	 * states show the spinner; any other status leaves both views as they are.
	 */
	public void updateDocumentCellStatus(){
		((Activity)this.mContext).runOnUiThread(new Runnable() {
			public void run() {
				fileNameText.setText(file.fileName);
				fileSizeText.setText(SSSessionFile.fileSizeDisplayWithSize(file.fileSize));
				if(file.SSSessionFileStatus == SSSessionFile.SSSessionFileStatusDownloaded){
					progressIndicator.setVisibility(View.GONE);
					chevron.setVisibility(View.VISIBLE);
				}
				else if(file.SSSessionFileStatus == SSSessionFile.SSSessionFileStatusDownloading){
					progressIndicator.setVisibility(View.VISIBLE);
					chevron.setVisibility(View.GONE);
				}
				else if(file.SSSessionFileStatus == SSSessionFile.SSSessionFileStatusDownloadWaitingOnControlResponse){
					progressIndicator.setVisibility(View.VISIBLE);
					chevron.setVisibility(View.GONE);
				}
				else if(file.SSSessionFileStatus == SSSessionFile.SSSessionFileStatusUploading){
					progressIndicator.setVisibility(View.VISIBLE);
					chevron.setVisibility(View.GONE);
				}
				else if(file.SSSessionFileStatus == SSSessionFile.SSSessionFileStatusUploadWaitingOnControlResponse){
					progressIndicator.setVisibility(View.VISIBLE);
					chevron.setVisibility(View.GONE);
				}
				else if(file.SSSessionFileStatus == SSSessionFile.SSSessionFileStatusFinishedUpload){
					progressIndicator.setVisibility(View.GONE);
					chevron.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * A background thread raises mProgress by one per step up to file.fileSize, and each step
	 * posts setProgress through a Handler bound to the calling thread, so the caller needs a
	 * Looper. For a fileSize of 3 there are three posts, each reading mProgress when it runs.
	 */
	public void startProgressBar(){
		
		final Handler mHandler = new Handler();
		
		  new Thread(new Runnable() {
			  
			  
		  public void run() {
			  while (mProgress < file.fileSize) {
				  mProgress += 1;
		                  mHandler.post(new Runnable() {
		                   public void run() {
		                	   progressIndicator.setProgress(mProgress);
		                   }
		                  });
		              }
		          }
		   }).start();
	}

	/**
	 * Chooses an action by file status. Taps in either waiting-on-control state do nothing, and
	 * any status not listed falls through to starting a download.
	 */
	public void onClick(final View v) {
		SSFileManager fm = SSFileManager.getInstance(mContext);
		
		if(this.file.SSSessionFileStatus == SSSessionFile.SSSessionFileStatusDownloaded){
			// A downloaded file opens from its stored fileLocation, while a finished upload opens
			// through the no-argument openFile.
			file.openFile(this.file.fileLocation);
		}
		else if(this.file.SSSessionFileStatus == SSSessionFile.SSSessionFileStatusDownloading){
			AlertDialog.Builder downloadDialog = new AlertDialog.Builder(mContext);
			downloadDialog.setMessage("Are you sure you would like to cancel file download?");
			
			downloadDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					cancelFileDownload(file.fileId);
					// Resetting to ReadyForDownload sends the next tap into the final else branch,
					// so tapping again restarts the download.
					file.SSSessionFileStatus = SSSessionFile.SSSessionFileStatusReadyForDownload;
				}
			});

			downloadDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { /* User clicked Cancel */ }
			});

			downloadDialog.create();
			downloadDialog.show();
		}
		else if(this.file.SSSessionFileStatus == SSSessionFile.SSSessionFileStatusDownloadWaitingOnControlResponse){
			
		}
		else if(this.file.SSSessionFileStatus == SSSessionFile.SSSessionFileStatusUploading){
			
			AlertDialog.Builder downloadDialog = new AlertDialog.Builder(mContext);
			downloadDialog.setMessage("Are you sure you would like to cancel file upload?");
			
			downloadDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					cancelFileUpload(file.fileId);
					((ViewGroup)v.getParent()).removeView(v);
				}
			});

			downloadDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { /* User clicked Cancel */ }
			});

			downloadDialog.create();
			downloadDialog.show();
		}
		else if(this.file.SSSessionFileStatus == SSSessionFile.SSSessionFileStatusUploadWaitingOnControlResponse){
			
		}
		else if(this.file.SSSessionFileStatus == SSSessionFile.SSSessionFileStatusFinishedUpload){
			// This dialog has no message, only the Open File and Delete File buttons.
			AlertDialog.Builder downloadDialog = new AlertDialog.Builder(mContext);
			downloadDialog.setPositiveButton("Open File", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					file.openFile();
				}
			});
			
			downloadDialog.setNegativeButton("Delete File", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				// The native delete runs first, then the cell is taken out of the list.
				deleteFile(file.fileId);
				((ViewGroup)v.getParent()).removeView(v);
			}
			});
			
			downloadDialog.create();
			downloadDialog.show();	
		}
		else{
			// Also covers ReadyForDownload. The callback may arrive off the UI thread, so each
			// branch posts its view changes. Failure shows the spinner, success at exactly 100.00f
			// shows the chevron, and any other success, such as 50, hides both.
			fm.downloadFileWithListener(this.file, new SSFileManager.SSFileManagerListener() {
				
				public void SSFileManagerCallback(SSSessionFile someFile, float progress,
						boolean success, String fileNameOrError) {
					if(!success){
						((Activity)mContext).runOnUiThread(new Runnable() {
							public void run() {
								progressIndicator.setVisibility(View.VISIBLE);
							}
						});
					}
					else if(success && progress == 100.00f){
						//update cell UI to download finished
						((Activity)mContext).runOnUiThread(new Runnable() {
							public void run() {
								progressIndicator.setVisibility(View.GONE);
								chevron.setVisibility(View.VISIBLE);
							}
						});
					}
					else{
						((Activity)mContext).runOnUiThread(new Runnable() {
							public void run() {
								progressIndicator.setVisibility(View.GONE);
								chevron.setVisibility(View.GONE);
							}
						});
					}
				}
				
			});
		}
	}
	
	/**
	 * Native hooks for deleting a file and for cancelling a download or upload, each identified
	 * only by fileId.
	 */
	private native void deleteFile(int fileId);
	private native void cancelFileDownload(int fileId);
	private native void cancelFileUpload(int fileId);
	
}
