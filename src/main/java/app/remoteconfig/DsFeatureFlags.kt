/*
 * Casts ExperimentConfig values to typed flags; the vars are read once at object initialization,
 * the functions on every call.
 */
package app.remoteconfig

object DsFeatureFlags {
    var freeCountry = ExperimentConfig.isFreeCountry.second as Boolean
    var splashInterAdsPosition = ExperimentConfig.splashInterAdsPosition.second as Int

    fun isLifetimeOnly() = ExperimentConfig.isLifetimeOnly.second as Boolean

    fun isRemoveAdsEnabled() = ExperimentConfig.isRemoveAdsEnabled.second as Boolean
}
