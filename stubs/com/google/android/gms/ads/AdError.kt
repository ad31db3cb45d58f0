// Stand-in for the Google Mobile Ads SDK (not served in a usable version): the ad service is not rebuilt;
// errors are only reported, never raised by the stand-in.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String, val domain: String, val cause: AdError? = null)
