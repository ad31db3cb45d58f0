/*
 * Decides when and how to leave the launch screen for MainActivity. If a MainActivity instance
 * already exists, setup goes straight there. Otherwise each start observes the application's
 * reload state, and when the network is up and the state is ready or restoring, it runs consent
 * and ad setup. A ready state then asks the view model whether this is the first run: the first
 * run navigates at once, and later runs show an interstitial first. All navigation goes through
 * navigateToMain, which starts MainActivity and finishes this screen.
 */
package com.game.boy.mobile.pre_launch

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import app.ads.ScreenSize
import app.billing.hasLegacyPurchase
import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsScreen
import app.remoteconfig.DsFeatureFlags
import app.remoteconfig.ExperimentConfig
import storage.KeyValueStorage
import app.tracking.AdListener
import app.tracking.BillingViewModel
import app.tracking.SettingsRepository
import app.utils.NetworkUtils
import com.game.boy.App
import app.base.BaseApplication
import com.game.boy.databinding.ActivityPreLauncherBinding
import com.game.boy.mobile.feature.main.MainActivity
import app.zennoto.trackEventWithParams
import co.solvaza.library.views.base.CommonBaseActivity as BaseActivity
import org.koin.android.ext.android.inject
import org.koin.core.qualifier.named
import unnamed.FeatureFlags

class PreLaunchActivity : BaseActivity<ActivityPreLauncherBinding>(ActivityPreLauncherBinding::class.java) {

    /**
     * storage is injected lazily, so it is only resolved when the view model is first built.
     */
    private val preLaunchViewModel: PreLaunchViewModel by viewModels {
        PreLaunchViewModel.ViewModelFactory(storage)
    }
    override fun getViewModel(): PreLaunchViewModel = preLaunchViewModel

    private val storage: KeyValueStorage by inject()
    private val appConfig: BillingViewModel by inject()
    private val adsManager: SettingsRepository by inject(named("SPLASH_ADS"))
    private val adsHelper: SettingsRepository by inject()

    override fun setupScreen(savedInstanceState: Bundle?) {
        // The splash ad manager needs this activity as its context before any consent or ad call
        // below uses it.
        adsManager.context = this@PreLaunchActivity
        configureWindowInsets()
        ScreenSize.updateWindowSize(this)

        if (MainActivity.getInstance() != null) {
            navigateToMain()
        }
    }

    private fun observeAdState() {
        // Each start observes anew: the observer of an earlier start is dropped first, so one
        // state runs the ad flow once.
        BaseApplication.getInstance().reloadStateLiveData().removeObservers(this)
        BaseApplication.getInstance().reloadStateLiveData().observe(this) { state ->
            if (NetworkUtils.isNetworkConnected(this).not()) return@observe
            if (state.ready || state.restoring) {
                showAdsAndRun {
                    // A restoring state stops here because the block further down already
                    // navigates; only a ready state goes on to the run check.
                    if (state.restoring) return@showAdsAndRun
                    // The first lambda (interstitial, then navigate) runs on later runs, and the
                    // second (navigate directly) runs on the first run.
                    getViewModel().doCondition({
                        runAfterConsent {
                            navigateToMain()
                        }
                    }, {
                        navigateToMain()
                    })
                }
            }
            // Restoring navigates at once here; for it the ad flow above only sets up consent and
            // ads.
            if (state.restoring) {
                navigateToMain()
            }
        }

    }

    private fun navigateToMain() {
        // The flag is set from the second value of the pair before MainActivity is started.
        DsFeatureFlags.freeCountry = ExperimentConfig.isFreeCountry.second as Boolean
        appConfig.checkPurchases()
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this screen, so back from MainActivity does not return here.
        finish()
    }

    override fun onStart() {
        super.onStart()
        observeAdState()
    }

    private fun showAdsAndRun(onDone: () -> Unit) {
        adsManager.requestConsentAndInit(
            this,
            true,
            FeatureFlags.isShowAds(),
            FeatureFlags.isTesting(),
            "D7AC32CB4A02D53530EBA92BC557F081",
            0,
            {
                // This callback turns ads off on the manager before continuing, so both callbacks
                // end in onDone.
                adsManager.isShowAds = false
                onDone()
            },
            {
                // Only non-premium users load ads: no interstitial or native on the splash
                // manager, and no native on the helper.
                if (appConfig.isPremium.not()) {
                    adsManager.loadAds(loadInterstitial = false, loadNative = false)
                    adsHelper.loadAds(loadNative = false)
                }
                onDone()
            },
        )
    }

    private fun runAfterConsent(onDone: () -> Unit) {
        // Users with a legacy purchase skip the interstitial entirely.
        if (appConfig.hasLegacyPurchase()) {
            onDone()
            return
        }

        adsManager.showInterstitialAdWaitLoadAds(
            this, "", true,
            object : AdListener {
                override fun onOpened() {
                    super.onOpened()
                    // The skip flag stays true while the interstitial is open and is reset in
                    // onClosed.
                    App.setSkipAdCheck(true)
                    trackEventWithParams(
                        Analytics.adInterImpr, mapOf(
                            AnalyticsScreen.adsCondition to ""
                        )
                    )
                }

                override fun onClosed() {
                    App.setSkipAdCheck(false)
                    onDone()
                }
            }
        ) {
            // This trailing lambda also continues the flow, so navigation can come from here or
            // from onClosed.
            onDone()
        }
    }
}
