/*
 * Shows an interstitial ad as a full-screen pass-through step, then returns to the caller with the
 * same two int extras it was started with. On creation it fixes orientation, hides the system bars
 * and checks premium status. Premium users get the result straight away. Otherwise the settings
 * repository shows the ad. The listener flags the app-wide ad state while the ad is on screen, and
 * either the close event or the completion callback ends the activity.
 */
package com.game.boy.shared

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.FragmentActivity
import gba.game.emulator.metaverse.R
import com.game.boy.App
import app.tracking.AdListener
import app.tracking.BillingViewModel
import app.tracking.SettingsRepository
import app.zennoto.trackEventWithParams
import org.koin.android.ext.android.inject
import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsScreen
import app.utils.setGone

class InterAdsActivity: FragmentActivity() {
    /**
     * Both dependencies are resolved lazily from Koin on first access.
     */
    private val interAdManager: BillingViewModel by inject()
    private val adsRepository: SettingsRepository by inject()

    /**
     * Echoes the caller's extras back, with 0 for any that are missing, and always reports
     * RESULT_OK, whether or not an ad was shown.
     */
    private fun finishWithResult() {
        val resultIntent = Intent()
        resultIntent.putExtra("RESULT_MENU_SAVE_LOAD", intent.getIntExtra(
            "RESULT_MENU_SAVE_LOAD", 0))
        resultIntent.putExtra("RESULT_STATE", intent.getIntExtra(
            "RESULT_STATE", 0))
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only API level 26 leaves orientation unspecified, and every other level locks to
        // portrait.
        requestedOrientation = if(Build.VERSION.SDK_INT==26){
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }else{
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_show_inter_ads)

        val decorView: View = this.window.decorView
        // Sticky immersive mode lets a swipe reveal the bars briefly before they hide again.
        decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    // Set the content to appear under the system bars so that content
                    // doesn't resize when the system bars hide and show.
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)

        // The early return keeps premium users from ever requesting an ad.
        if(interAdManager.isPremium()){
            finishWithResult()
            return
        }
        adsRepository.showInterstitialAdWaitLoadAds(
            this,
            "",
            true,
            object : AdListener {
                override fun onOpened() {
                    super.onOpened()
                    // This flag is set here and cleared in onClosed, so it is true only while the
                    // ad is open.
                    App.setAdShowing(true)
                    // The loading spinner stays visible until the ad opens.
                    findViewById<ProgressBar>(R.id.progress).setGone()
                    trackEventWithParams(Analytics.adInterImpr, mapOf(AnalyticsScreen.adsCondition to ""))
                }

                override fun onClosed() {
                    App.setAdShowing(false)
                    finishWithResult()
                }
            },
            callback = {
                finishWithResult()
            })
    }
}
