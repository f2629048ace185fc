/*
 * Checks the device's currently active network through ConnectivityManager, which needs the
 * ACCESS_NETWORK_STATE permission. Each method returns false when there is no active network or
 * when its capabilities are null.
 */
package com.selreria.sdk.gamesdk.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class APNUtil {


    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // VALIDATED means the system has checked that the network really reaches the internet,
        // which is a stronger test than the INTERNET capability checked in isConnectedQ29.
        return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    public static boolean isMobileQ29(Context mContext){
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if(activeNetwork==null){
            return false;
        }
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        if(networkCapabilities == null){
            return false;
        }
        // A network can report more than one transport, so this result and isWifiQ29 are checked
        // separately and can both be true.
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);

    }

    /**
     * 判断网络是否是wifi
     * @param mContext
     * @return
     */
    public static boolean isWifiQ29(Context mContext){
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        if(networkCapabilities == null){
            return false;
        }
        // This is true only when the active network carries the Wi-Fi transport, so a device with
        // Wi-Fi on but another network active returns false.
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean isConnectedQ29(Context mContext){
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        if(networkCapabilities == null){
            return false;
        }
        // INTERNET only says the network is meant to reach the internet; it is not verified, so
        // this can be true while isNetworkAvailable is false.
        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }



}
