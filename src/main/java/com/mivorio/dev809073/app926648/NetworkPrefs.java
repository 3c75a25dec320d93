/*
 * Static checks on the active network that the audio cache consults before downloading.
 */
package com.mivorio.dev809073.app926648;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network gates of the audio cache. AudioCacheService calls init before any other use.
 */
public final class NetworkPrefs {
    private static ConnectivityManager connectivity;

    private NetworkPrefs() {
    }

    static void init(Context context) {
        // The application context keeps the static field from holding the caller; every other
        // method reads connectivity and fails before this runs.
        connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True while a network is connected.
     */
    public static boolean isAvailable() {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // A null NetworkInfo means no active network, so the network counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * Downloaded files are kept: the app has no setting that turns caching off.
     */
    public static boolean allowCaching() {
        return true;
    }

    /**
     * Queued items are fetched in the background only on an unmetered network.
     */
    public static boolean allowPreloading() {
        return isAvailable() && !connectivity.isActiveNetworkMetered();
    }
}
