// Stand-in for the Google Mobile Ads SDK (not served in a usable version): the ad service is not rebuilt;
// initialising only records the request configuration.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    private var requestConfiguration: RequestConfiguration = RequestConfiguration.Builder().build()

    /**
     * Does nothing in this stub; the SDK starts its ad service here.
     */
    @JvmStatic
    fun initialize(context: Context) {}

    @JvmStatic
    fun setRequestConfiguration(requestConfiguration: RequestConfiguration) {
        this.requestConfiguration = requestConfiguration
    }
}
