package com.RALREZA.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application
 * context when it is created.
 */
final class ConnectivityChecker {

    private static Context context;

    private ConnectivityChecker() {
    }

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
