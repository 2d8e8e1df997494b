package com.dorlelia.gustavilimabz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the network, from the system's connectivity service.
 */
final class NetworkUtil {

    private static Context appContext;

    private NetworkUtil() {
    }

    /** Hands over the application's context, through which the service is reached. */
    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager manager() {
        return appContext != null
                ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    static boolean isAvailable() {
        ConnectivityManager manager = manager();
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    static boolean isWifi() {
        ConnectivityManager manager = manager();
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Downloads start by themselves only on a network that isn't metered. */
    static boolean isAutoDownloadAllowed() {
        return isAvailable() && !manager().isActiveNetworkMetered();
    }
}
