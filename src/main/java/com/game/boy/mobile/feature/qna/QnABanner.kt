package com.game.boy.mobile.feature.qna

import app.subscription.setupBanner
import app.tracking.BillingViewModel
import app.tracking.SettingsRepository
import app.utils.FromScreen
import com.game.boy.databinding.LayoutBannerAdsBinding

/** Sets up the help screen's banner. */
fun setupBanner(binding: LayoutBannerAdsBinding, ads: SettingsRepository, billing: BillingViewModel, screen: FromScreen) =
    binding.setupBanner(ads, billing, screen)
