package config

import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsEvent
import app.remoteconfig.AnalyticsScreen
import app.remoteconfig.DsFeatureFlags

/**
 * The names the main screen tracks its clicks under, as the remote-config constants hold them.
 */
object EventNames {
    val click = Analytics.homeAction
}

object ParamNames {
    /**
     * screen and source both resolve to AnalyticsScreen.pageName.
     */
    val screen = AnalyticsScreen.pageName
    val source = AnalyticsScreen.pageName
}

object ParamValues {
    val addGame = AnalyticsEvent.addFile
}

/**
 * Whether the remove-ads offer stands in for the premium offer.
 */
object RemoveAdsConfig {
    /**
     * Decided by the DsFeatureFlags flag each time it is called.
     */
    fun isEnabled(): Boolean = DsFeatureFlags.isRemoveAdsEnabled()
}
