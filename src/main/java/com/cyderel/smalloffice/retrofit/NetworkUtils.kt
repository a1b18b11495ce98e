/*
 * Tells whether the device has a connected active network, as ConnectivityManager reports it.
 * ConnectivityInterceptor asks it before every backend request.
 */
package com.cyderel.smalloffice.retrofit

import android.content.Context
import android.net.ConnectivityManager

class NetworkUtils {

    companion object {
        fun isOnline(ctx: Context): Boolean {
            val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnected
        }
    }
}
