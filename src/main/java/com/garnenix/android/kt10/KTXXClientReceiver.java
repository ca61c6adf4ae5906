package com.garnenix.android.kt10;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class KTXXClientReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if((intent.getAction().equals("com.garnenix.android.commservice.action.NEW_CLIENT_AVAILABLE")) ||
           (intent.getAction().equals("com.garnenix.android.commservice.action.DEVICE_DISCONNECTED"))) {
            Intent i = (Intent)intent.clone();
            i.setClass(context, KTXXLiveDataService.class);
            context.startService(i);
        }
    }
}
