/*
 * Application class that gives static code a Context and starts ACRA crash reporting when the
 * process starts, with report texts and icons taken from the annotation's resources.
 */
package com.solrito.slingshot;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes (

        formKey = "",
        mailTo = "crash-reports@example.com",
        mode = ReportingInteractionMode.DIALOG,

        resToastText = R.string.crash_toast_text,
        resNotifTickerText = R.string.crash_notif_ticker_text,
        resNotifText = R.string.crash_notif_text,
        resDialogText = R.string.crash_dialog_text,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogTitle = R.string.crash_dialog_title,
        resNotifIcon = android.R.drawable.stat_notify_error,
        resNotifTitle = R.string.crash_notif_title
)

public class SSApplication extends Application {

    private static SSApplication instance = new SSApplication();


    public SSApplication() {
        // The static field is first set by its own initializer, then overwritten here, so it holds
        // the most recently constructed instance, which getContext returns.
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
    }
}
