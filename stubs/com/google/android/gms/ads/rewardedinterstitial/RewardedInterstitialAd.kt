// Stand-in for the Google Mobile Ads SDK (not served in a usable version): the ad service is not rebuilt;
// the app only holds a field of this type and never loads one.
package com.google.android.gms.ads.rewardedinterstitial

class RewardedInterstitialAd private constructor()
