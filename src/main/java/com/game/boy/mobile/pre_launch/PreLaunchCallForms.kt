package com.game.boy.mobile.pre_launch

import unnamed.FeatureFlags

/** Whether ads are shown, and whether they run in test mode. */
val FeatureFlags.showAdOnLaunch get() = isShowAds()
val FeatureFlags.showAdOnResume get() = isTesting()
