/*
 * Relays the communication service's new-client and device-disconnected broadcasts to the live
 * data service, starting it with a copy of the received intent; any other action is ignored.
 */
package com.garnenix.android.kt10;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garnenix.android.comm.CommService;

public class KTXXClientReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if((intent.getAction().equals(CommService.ACTION_NEW_CLIENT_AVAILABLE)) ||
           (intent.getAction().equals(CommService.ACTION_DEVICE_DISCONNECTED))) {
            Intent i = (Intent)intent.clone();
            i.setClass(context, KTXXLiveDataService.class);
            context.startService(i);
        }
    }
}
