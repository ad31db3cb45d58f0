/*
 * A full-screen lock screen that ignores back presses and offers two ways out. One returns to the
 * caller with RESULT_OK and a RESULT_BACK_TO_HOME extra. The other calls launchZennoTo with
 * LOCK_PREMIUM_CASE_1. It also watches BillingViewModel and closes itself when any purchase
 * exists, or when the first subscription's purchaseTime is at or before a fixed cutoff.
 */
package com.game.boy.mobile.feature.lock_premium_case_1

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.game.boy.databinding.ActivityLockFreeToPlayBinding
import app.ads.lockTimeTimeOutDescription
import app.zennoto.launchZennoTo
import org.koin.android.ext.android.inject
import app.reload.inflateBinding
import app.remoteconfig.DsCondition
import app.tracking.BillingViewModel
import app.utils.FromScreen
import app.utils.setOnSafeClickListener

class LockFreeToPlayActivity : FragmentActivity() {
    private val viewModel: BillingViewModel by inject()
    lateinit var binding: ActivityLockFreeToPlayBinding

    /**
     * Pins fontScale to 1.0 so the system text size cannot change this layout. The override is
     * applied only when the scale differs, for example 1.3 becomes 1.0.
     */
    override fun attachBaseContext(newBase: Context?) {
        val overrideConfiguration = Configuration(newBase?.resources?.configuration)
        if (overrideConfiguration.fontScale != 1.0f) {
            overrideConfiguration.fontScale = 1.0f
            applyOverrideConfiguration(overrideConfiguration)
        }
        super.attachBaseContext(newBase)
    }

    private fun setupButtons() {
        // The description comes from lockTimeTimeOutDescription and is converted to a plain
        // string.
        binding.tvDescription.text = lockTimeTimeOutDescription(this).toString()
        binding.btnFirst.setOnSafeClickListener {
            // The result is set before finish so the caller receives RESULT_OK with
            // RESULT_BACK_TO_HOME set to true.
            Intent().apply {
                putExtra("RESULT_BACK_TO_HOME", true)
            }.let {
                setResult(RESULT_OK, it)
            }
            finish()
        }
        binding.btnSecond.setOnSafeClickListener {
            launchZennoTo(
                isDs = false,
                isBackToTimer = true,
                dsCondition = DsCondition.LOCK_PREMIUM_CASE_1,
                fromScreen = FromScreen.PLAY_GAME_SCREEN
            )
        }
    }

    /**
     * Every close path (the first button and both billing observers) goes through here, so each
     * one ends with the fade transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    // Disable default onBackPressed
    override fun onBackPressed() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // The binding must be assigned before setupButtons, which reads the lateinit binding.
        binding = inflateBinding(layoutInflater, ActivityLockFreeToPlayBinding::class.java)
        setContentView(binding.root)
        setupButtons()
        // Any non-empty purchase list closes the screen. An empty list leaves it open.
        viewModel.purchases().observe(this) { purchases ->
            if (purchases.isNotEmpty()) {
                finish()
            }
        }
        // Only the first subscription is checked. An empty list, or a first purchaseTime after the
        // cutoff, keeps the screen open.
        viewModel.subscriptions().observe(this) { subscriptions ->
            // Only subscriptions bought up to this fixed time close the screen
            if (subscriptions.isNotEmpty() && subscriptions[0].purchaseTime <= 1676307540000L) {
                finish()
            }
        }
        // Immersive-sticky flags hide the status and navigation bars and lay content out behind
        // them. A swipe shows the bars only briefly.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}
