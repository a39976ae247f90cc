/*
 * Static check of network connectivity that takes no Context argument; it gets the application
 * from the current process.
 */
package com.tortenia.alaza;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    /**
     * True when the device has a connected network, as the process's application sees it.
     */
    public static boolean isNetworkAvailable()
    {
        // Any step may yield null, for example when there is no application yet, and any null
        // gives false.
        Context context = ActivityThread.currentApplication();
        ConnectivityManager manager = (context == null) ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
