package com.mibetra.root.kerneltweaker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //start the service with no action so it applies the boot settings
        context.startService(new Intent(context, BootService.class));
    }
}
