/*
 * A full-screen lock screen with a countdown that ignores back presses. Its button and back image
 * both call launchZennoTo with LOCK_PREMIUM_CASE_2 and pass finish as the backToScreen callback.
 * LockBannerCountDownTimer writes progress into this activity's binding and finishes the activity
 * when it ends. As in case 1, billing observers close the screen on any purchase or on a first
 * subscription bought at or before the cutoff. The timer is started in onCreate and onPause and
 * reset in onDestroy.
 */
package com.game.boy.mobile.feature.lock_premium_case_2

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.game.boy.databinding.ActivityLockBannerBinding
import app.zennoto.launchZennoTo
import org.koin.android.ext.android.inject
import app.reload.inflateBinding
import app.remoteconfig.DsCondition
import app.tracking.BillingViewModel
import app.utils.FromScreen
import app.utils.setOnSafeClickListener

class LockBannerActivity : FragmentActivity() {
    private val viewModel: BillingViewModel by inject()
    /**
     * Lazy creation defers building the timer until onCreate first starts it, after the binding
     * exists.
     */
    private val timerToLock by lazy { LockBannerCountDownTimer(this) }
    lateinit var binding: ActivityLockBannerBinding

    override fun attachBaseContext(newBase: Context?) {
        val overrideConfiguration = Configuration(newBase?.resources?.configuration)
        if (overrideConfiguration.fontScale != 1.0f) {
            overrideConfiguration.fontScale = 1.0f
            applyOverrideConfiguration(overrideConfiguration)
        }
        super.attachBaseContext(newBase)
    }

    private fun setupButtons() {
        // Both handlers are identical, so the button and the back image behave the same. The
        // backToScreen lambda closes this screen.
        binding.btnFirst.setOnSafeClickListener {
            launchZennoTo(
                isDs = false,
                isBackToTimer = true,
                dsCondition = DsCondition.LOCK_PREMIUM_CASE_2,
                fromScreen = FromScreen.PLAY_GAME_SCREEN,
                backToScreen = {
                    finish()
                }
            )
        }
        binding.ivBack.setOnSafeClickListener {
            launchZennoTo(
                isDs = false,
                isBackToTimer = true,
                dsCondition = DsCondition.LOCK_PREMIUM_CASE_2,
                fromScreen = FromScreen.PLAY_GAME_SCREEN,
                backToScreen = {
                    finish()
                }
            )
        }
    }

    // Disable default onBackPressed
    override fun onBackPressed() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Exactly API 26 leaves the orientation unspecified. Every other version locks to
        // portrait.
        requestedOrientation =
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The binding must be set before the timer starts, because the timer's ticks write to it.
        binding = inflateBinding(layoutInflater, ActivityLockBannerBinding::class.java)
        setContentView(binding.root)
        setupButtons()
        viewModel.purchases().observe(this) { purchases ->
            if (purchases.isNotEmpty()) {
                finish()
            }
        }
        viewModel.subscriptions().observe(this) { subscriptions ->
            // Only subscriptions bought up to this fixed time close the screen
            if (subscriptions.isNotEmpty() && subscriptions[0].purchaseTime <= 1676307540000L) {
                finish()
            }
        }
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        // The timer starts only after the views and observers are in place.
        timerToLock.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is reset when the activity is destroyed, since it holds a reference to this
        // activity.
        timerToLock.reset()
    }

    override fun onPause() {
        super.onPause()
        // Start is called again on every pause. The timer's UI work only runs once the activity is
        // resumed.
        timerToLock.start()
    }
}
