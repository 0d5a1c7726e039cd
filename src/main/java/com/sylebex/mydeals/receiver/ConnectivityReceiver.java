/*
 * Reacts to connectivity broadcasts only while an app activity is visible. It logs the intent's
 * extras, then checks all networks for a connected Wi-Fi or mobile one. When one is found it sends
 * a global CONNECTION_RESTORED broadcast, and otherwise it opens ConnectivityActivity.
 */
package com.sylebex.mydeals.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.sylebex.mydeals.ConnectivityActivity;
import com.sylebex.mydeals.application.CustomApplication;

public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(ConnectivityReceiver.class.getSimpleName(), "action: " + intent.getAction());

        //If app is not visible don't do anything
        boolean isAppVisible = CustomApplication.isActivityVisible();
        if (!isAppVisible) {
            return;
        }

        //log extra details to info
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Log.v("NETWORK_RECEIVER", "key [" + key + "]: " + extras.get(key));
            }
        } else {
            Log.v("NETWORK_ACTIVITY ", "no extras");
        }

        //check connectivity
        boolean isConnected = isWifiOrMobileConnected(context);
        if (isConnected) {
            // This uses context.sendBroadcast, not LocalBroadcastManager, so receivers must
            // register with the system for this action.
            context.sendBroadcast(new Intent("com.sylebex.mydeals.CONNECTION_RESTORED"));
        } else {
            final Intent internetDisconnected = new Intent(context, ConnectivityActivity.class);
            // startActivity from a receiver's context, which is not an activity, needs this flag.
            internetDisconnected.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(internetDisconnected);
        }
    }

    //retrieve connectivity via ConnectivityManager
    private boolean isWifiOrMobileConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo[] networkInfoArray;
        networkInfoArray = connMgr.getAllNetworkInfo();

        boolean hasWifi = false;
        boolean hasMobile = false;

        // Only types named WIFI or MOBILE count, compared case-insensitively. A device connected
        // solely over another type, such as Ethernet, is treated as disconnected and gets
        // ConnectivityActivity.
        for (NetworkInfo networkInfo : networkInfoArray) {
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI"))
                if (networkInfo.isConnected()) {
                    hasWifi = true;
                }
            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                if (networkInfo.isConnected())
                    hasMobile = true;
        }

        if (hasWifi || hasMobile) {
            return true;
        }
        return false;
    }
}
