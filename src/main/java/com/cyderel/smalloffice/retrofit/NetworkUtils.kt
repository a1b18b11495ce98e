/*
 * Tells whether the device has a connected active network: any connection type other than
 * NO_CONNECTION that SmallOfficeUtilsConstants.getConnectionType reports. ConnectivityInterceptor
 * asks it before every backend request.
 */
package com.cyderel.smalloffice.retrofit

import android.content.Context
import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.antivirus.EventsAntivirus.ConnectionType

class NetworkUtils {

    companion object {
        fun isOnline(ctx: Context): Boolean {
            return SmallOfficeUtilsConstants.getConnectionType(ctx) != ConnectionType.NO_CONNECTION.connectionType
        }
    }
}
