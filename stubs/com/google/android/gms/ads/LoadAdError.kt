// Stand-in for the Google Mobile Ads SDK (not served in a usable version): the ad service is not rebuilt;
// load errors are only reported, never raised by the stand-in.
package com.google.android.gms.ads

class LoadAdError(code: Int, message: String, domain: String, cause: AdError? = null, val responseInfo: ResponseInfo? = null) :
    AdError(code, message, domain, cause)
