// Stand-in for the Google Mobile Ads SDK (not served in a usable version): the ad service is not rebuilt;
// a request carries no data the stand-in uses.
package com.google.android.gms.ads

import android.os.Bundle
import com.google.android.gms.ads.mediation.MediationExtrasReceiver

class AdRequest private constructor() {

    class Builder {
        /**
         * The extras are dropped in this stub.
         */
        fun addNetworkExtrasBundle(adapterClass: Class<out MediationExtrasReceiver>, networkExtras: Bundle): Builder = this

        fun build(): AdRequest = AdRequest()
    }
}
