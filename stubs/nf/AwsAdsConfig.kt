// Stand-in for the Amazon Publisher Services (APS) mediation setup for AdMob (the APS SDK and its AdMob
// adapter are not served): the APS app id and the slot ids of the interstitial and the banner.
package nf

class AwsAdsConfig(val appId: String, val inter: String, val banner: String)
