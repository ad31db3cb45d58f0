/*
 * Lists six ad formats, whose names the ad events report under the adsType key.
 */
package app.billing2

enum class AdsType() {
    INTER,
    BANNER,
    OPEN,
    REWARD,
    REWARD_INTERSTITIAL,
    NATIVE;
}
