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
        // Only the application context is kept in this static field, so no Activity is held.
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager manager() {
        // Before init, every query answers as if there were no network.
        return appContext != null
                ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = manager();
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifi() {
        return isAvailable() && activeNetwork().getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Downloads start by themselves only on a network that isn't metered. */
    static boolean isAutoDownloadAllowed() {
        // manager() is non-null here, since isAvailable is true only when it returned a manager.
        return isAvailable() && !manager().isActiveNetworkMetered();
    }
}
