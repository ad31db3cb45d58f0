// Stand-in for the Google Mobile Ads SDK (not served in a usable version): the ad service is not rebuilt;
// native options change nothing for a plain ad.
package com.google.android.gms.ads.nativead

class NativeAdOptions private constructor() {

    class Builder {
        fun build(): NativeAdOptions = NativeAdOptions()
    }
}
