/*
 * Turns every broadcast it is registered for into a call to onVpnStartReceived(), which a subclass
 * implements, and never reads the intent.
 */
package com.valderix.cleanbrowsing.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "vpn.start" broadcast that MainVpnService sends once its interface is up.
 */
public abstract class VpnStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        onVpnStartReceived();
    }

    public abstract void onVpnStartReceived();
}
