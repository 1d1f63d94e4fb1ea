package com.midenix.ahmed.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public final class ConnectivityUtil {

    // The application context, handed in by AudioCacheService.onCreate
    static Context context;

    private ConnectivityUtil() {
    }

    public static boolean isConnected() {
        // context must be set before the first call, or this throws NullPointerException.
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
