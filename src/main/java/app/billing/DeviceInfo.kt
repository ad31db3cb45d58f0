package app.billing

import android.content.Context

/**
 * Device identifiers for support mails.
 */
object DeviceInfo {
    /**
     * Always null: apps cannot read the IMEI (it needs a permission only system apps get).
     */
    fun getIMEI(context: Context): String? = null
}
