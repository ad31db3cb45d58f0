// Stand-in for the Google Mobile Ads SDK (not served in a usable version): the ad service is not rebuilt;
// the paid-event value of an ad (valueMicros in millionths of currencyCode).
package com.google.android.gms.ads

class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long)
