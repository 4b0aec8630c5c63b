/*
 * Broadcast receiver that fetches the intent's extras on each broadcast and does nothing more with
 * them.
 */
package com.solrito.slingshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SSAudioHardwareReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getExtras();
    }

}
