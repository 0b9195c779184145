/*
 * Starts MainVpnService for any broadcast delivered here, without checking the intent's action,
 * unless the preferences hold an autoload value other than 1. A missing key counts as 1, so a
 * fresh install starts the VPN.
 */
package com.valderix.cleanbrowsing.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the VPN after the device boots when the settings' auto-start switch is on (autoload 1,
 * its default).
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context.getSharedPreferences("com.example.cleanbroswing", Context.MODE_PRIVATE)
                .getInt("autoload", 1) == 1) {
            context.startService(new Intent(context, MainVpnService.class));
        }
    }
}
