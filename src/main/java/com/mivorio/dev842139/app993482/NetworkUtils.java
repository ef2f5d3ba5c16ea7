/*
 * Answers connectivity questions from the network that ConnectivityManager currently reports as
 * active. The manager is fetched through the application context on every call, so each answer
 * follows the network as it is now. Both checks need a connected network, and the Wi-Fi check also
 * needs its type to be Wi-Fi.
 */
package com.mivorio.dev842139.app993482;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's network.
 */
public class NetworkUtils {
    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No manager means no active network, and every caller then reads that as not connected.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isWifi() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Queued downloads start again by themselves only on Wi-Fi, not on mobile data. */
    public static boolean isAutoQueueEnabled() {
        return isWifi();
    }

    public static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }
}
