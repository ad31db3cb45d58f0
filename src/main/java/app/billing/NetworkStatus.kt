/*
 * Classifies the active network as none, wifi or mobile from ConnectivityManager's
 * activeNetworkInfo. It derives both a display name and a connected flag from that single code.
 */
package app.billing

import android.content.Context
import android.net.ConnectivityManager

object NetworkStatus {
    /**
     * These codes are vars, so changing one changes both what getNetworkType returns and what the
     * other methods compare against.
     */
    var TYPE_NONE = 0
    var TYPE_WIFI = 1
    var TYPE_MOBILE = 2

    fun getNetworkType(context: Context): Int {
        var networkType = TYPE_NONE
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) ?: return networkType
        return if (connectivityManager is ConnectivityManager) {
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo != null) {
                // Other transports, such as ethernet, remain TYPE_NONE, so they report "Not
                // connected" and isConnected returns false.
                if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                    networkType = TYPE_WIFI
                } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                    networkType = TYPE_MOBILE
                }
            }
            networkType
        } else {
            networkType
        }
    }

    fun getNetworkName(context: Context?): String {
        // A null context gives an empty name, not "Not connected".
        if (context == null) return ""
        val networkType = getNetworkType(context)
        return when {
            networkType == TYPE_WIFI -> "Wifi"
            networkType == TYPE_MOBILE -> "Mobile network"
            else -> "Not connected"
        }
    }

    fun isConnected(context: Context?): Boolean {
        // A null context counts as not connected.
        return context?.let {
            getNetworkType(it) != TYPE_NONE
        } ?: false
    }
}
