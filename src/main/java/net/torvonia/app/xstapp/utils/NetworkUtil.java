/*
 * Reports whether the device currently has an active network that Android marks as available.
 */
package net.torvonia.app.xstapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 检测网络
 */

public final class NetworkUtil {
    /**
     * 判断是否有可用网络
     *
     * @param ctx
     * @return
     */
    public static boolean isNetworkAvailable(Context ctx) {
        boolean isAvailable = false;

        // Any exception, a missing ConnectivityManager or no active network all leave the result
        // false instead of propagating.
        try {
            ConnectivityManager manager = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                    isAvailable = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isAvailable;
    }
}
