package unnamed

import app.remoteconfig.ExperimentConfig

/**
 * Ads, store and notification switches, read from the remote-config pairs in ExperimentConfig
 * (their defaults until a fetch updates them).
 */
object FeatureFlags {
    /**
     * Each flag casts the pair's second value, so a non-Boolean value there throws
     * ClassCastException when the flag is read.
     */
    fun isShowAds() = ExperimentConfig.isShowAds.second as Boolean

    fun isTesting() = ExperimentConfig.isTesting.second as Boolean

    fun isAwsEnabled() = ExperimentConfig.isAwsEnabled.second as Boolean

    /**
     * Whether a store screen lists its purchase items (CommonZennoToActivity.shouldShowPurchases).
     */
    fun isEnabled() = ExperimentConfig.isShowPurchases.second as Boolean

    /**
     * Same cast as the others: a missing or non-Boolean value fails here, with no fallback to
     * false.
     */
    fun showSystemFcm() = ExperimentConfig.isShowSystemFcm.second as Boolean

    fun showRateUs() = ExperimentConfig.isShowRateUs.second as Boolean
}
