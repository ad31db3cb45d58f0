// Stand-in for the Google Mobile Ads SDK (not served in a usable version): the ad service is not rebuilt;
// the stand-in has no ad network response to describe.
package com.google.android.gms.ads

class ResponseInfo
