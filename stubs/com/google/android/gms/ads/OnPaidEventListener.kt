// Stand-in for the Google Mobile Ads SDK (not served in a usable version): the ad service is not rebuilt;
// the stand-in's plain ads earn nothing, so no paid event is sent.
package com.google.android.gms.ads

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}
