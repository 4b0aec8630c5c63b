/*
 * Builds a borderless, untitled dialog with a transparent background from the file_download_dialog
 * layout, and lets the caller reveal any of three file-action labels. Every constructor routes
 * through init, which must run before availableOptions because it looks up the three label views
 * that availableOptions changes.
 */
package com.solrito.slingshot.customviews;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.solrito.slingshot.R;

public class FileDialog extends Dialog {

	private Context mContext;

	private TextView stopDownload;
	private TextView cancelUpload;
	private TextView deleteFile;

	public FileDialog(Context context) {
		super(context);
		init(context);
	}

	public FileDialog(Context context, int theme) {
		super(context, theme);
		init(context);
	}

	public FileDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init(context);
	}

	public void init(Context c) {
		mContext = c;
		setCanceledOnTouchOutside(true);
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		// Android requires window features to be requested before content is set, so this call has
		// to stay ahead of setContentView below.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setTitle("");
		window.setBackgroundDrawable(mContext.getResources().getDrawable(
				android.R.color.transparent));
		setContentView(R.layout.file_download_dialog);

		stopDownload = (TextView) findViewById(R.id.CancelDownload);
		cancelUpload = (TextView) findViewById(R.id.CancelUpload);
		deleteFile = (TextView) findViewById(R.id.DeleteFile);
	}

	/**
	 * Only ever makes labels visible: a false flag leaves that label as it was, so a label shown
	 * by an earlier call stays shown.
	 */
	public void availableOptions(boolean download, boolean upload, boolean delete) {
		if (download) {
			stopDownload.setVisibility(View.VISIBLE);
		}

		if (upload) {
			cancelUpload.setVisibility(View.VISIBLE);
		}

		if (delete) {
			deleteFile.setVisibility(View.VISIBLE);
		}
	}

}
