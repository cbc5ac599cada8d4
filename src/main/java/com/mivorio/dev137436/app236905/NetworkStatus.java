package com.mivorio.dev137436.app236905;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps whether the device has a connected network, read when it is registered at app start and
 * on every connectivity change after that.
 */
public class NetworkStatus extends BroadcastReceiver {
    private static volatile boolean available;

    static boolean isAvailable() {
        return available;
    }

    static void register(Context context) {
        context.registerReceiver(new NetworkStatus(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        update(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        update(context);
    }

    private static void update(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        available = (info != null) && info.isConnected();
    }
}
