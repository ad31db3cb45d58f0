/*
 * Shows a full-screen preview of one AppTheme, named by the PREVIEW_THEME extra, and lets the user
 * apply or cancel it. initView seeds an orientation StateFlow with the current orientation and
 * then starts a collector. Each orientation it emits rebuilds both GBA pads, the backgrounds and
 * the divider styles from the theme's pad layout. onConfigurationChanged pushes new orientations
 * into that flow, so rotation redraws the preview. Apply records an analytics event, stores the
 * theme's enum name under PREF_CURRENT_THEME and finishes, while Cancel only goes back.
 */
package com.game.boy.mobile.feature.theme.preview

import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import app.ads.loadBackground
import app.ads.setEnabledWithAlpha
import org.koin.android.ext.android.get
import app.zennoto.trackEventWithParams
import com.game.boy.mobile.feature.theme.getChooseTheme
import com.game.boy.mobile.feature.theme.getItem
import app.input.PressMode
import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsScreen
import app.utils.setOnSafeClickListener
import app.utils.launchOnLifecycle
import com.game.boy.databinding.ActivityPreviewThemeBinding
import com.google.android.material.color.MaterialColors
import co.solvaza.library.views.base.CommonBaseActivity as BaseActivity
import com.swordfish.lemuroid.lib.controller.ControllerConfig
import com.swordfish.lemuroid.lib.library.ControllerConfigs
import gba.game.emulator.metaverse.R
import app.themes.AppTheme
import gamepad.PadBuilder
import gamepad.PadLayoutFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import padview.Pad
import padconfig.PadColors
import storage.KeyValueStorage
import viewmodel.DownloadViewModel

class PreviewThemeActivity : BaseActivity<ActivityPreviewThemeBinding>(
    ActivityPreviewThemeBinding::class.java
){
    /**
     * Resolved from Koin on first use under a lock; in this class only the Apply click reads it.
     */
    private val storage: KeyValueStorage by lazy(LazyThreadSafetyMode.SYNCHRONIZED){
        get<KeyValueStorage>()
    }

    /**
     * Resolved once on first access; a missing extra falls back to the name of AppTheme.DEFAULT,
     * so fromName always receives a non-null name.
     */
    private val theme: AppTheme by lazy {
        val themeName = intent.getStringExtra("PREVIEW_THEME") ?: AppTheme.DEFAULT.name
        AppTheme.fromName(themeName)
    }
    private val viewModel: DownloadViewModel by viewModels()

    // StateFlow to track orientation changes
    private val orientationFlow = MutableStateFlow<Int>(Configuration.ORIENTATION_PORTRAIT)
    // StateFlow to track safe area insets
    private val insetsFlow = MutableStateFlow<Rect?>(null)

    /**
     * Holds the pad added by the latest orientation pass, so the next pass can remove that exact
     * view; null before the first pass.
     */
    var leftPad: Pad? = null
    var rightPad: Pad? = null

    private fun setupButtons() {
        binding.btnCancel.setOnSafeClickListener {
            onBackPressed()
        }

        binding.btnApply.setOnSafeClickListener {
            trackEventWithParams(
                Analytics.getChooseTheme(),
                mapOf(
                    AnalyticsScreen.getItem() to theme.getThemeName()
                )
            )
            // This stores the enum name, the same form that is read from PREVIEW_THEME and passed
            // to AppTheme.fromName.
            storage.put("PREF_CURRENT_THEME", theme.name)
            // Finishing right after the write closes the preview; Cancel never touches storage.
            finish()
        }
    }

    private fun currentOrientation(): Int = resources.configuration.orientation

    private fun initObserver(){
        launchOnLifecycle(Lifecycle.State.CREATED) {
            // A StateFlow only emits when its value changes, so a configuration change that keeps
            // the same orientation does not rebuild the pads.
            orientationFlow.collectLatest { orientation ->
                val padTheme = PadLayoutFactory.createLayout(binding.leftgamepad,theme)
                // The background, divider colors and both pads all come from the padTheme built in
                // this pass, so they stay consistent with each other.
                binding.viewThemeBackground.loadBackground(padTheme.backgroundDrawable())
                updateDividers(orientation, padTheme.colors(), ControllerConfigs.GBA)

                val pressMode = PressMode.PRESS
                // The pads of the previous orientation make way for the new ones.
                binding.leftgamepad.removeView(leftPad)
                binding.rightgamepad.removeView(rightPad)
                // Both pads share the same press mode and layout, and each receives the same 8f
                // value.
                leftPad = Pad(
                    PadBuilder.buildPad(
                        PadBuilder.Button.GBA_LEFT,
                        pressMode,
                        padTheme
                    ),
                    8f,
                    this@PreviewThemeActivity
                )
                binding.leftgamepad.addView(leftPad)

                rightPad = Pad(
                    PadBuilder.buildPad(
                        PadBuilder.Button.GBA_RIGHT,
                        pressMode, padTheme
                    ),
                    8f,
                    this@PreviewThemeActivity
                )

                binding.rightgamepad.addView(rightPad)
                // Portrait selects image_preview_portrait; any other orientation value, landscape
                // included, selects the landscape image.
                binding.vPreview.loadBackground(
                    ContextCompat.getDrawable(
                        this@PreviewThemeActivity,
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) R.drawable.image_preview_portrait
                        else R.drawable.image_preview_landscape
                    )
                )
            }
        }
    }

    /**
     * Setup listener to respond to safe area (inset) changes.
     */
    private fun setupInsetsListener() {
        // Only display-cutout insets are captured, and getInsetsIgnoringVisibility reports them
        // even while the system bars are hidden.
        binding.previewContainer.setOnApplyWindowInsetsListener { v, insets ->
            val rect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val cutout = insets.getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout())
                Rect(cutout.left, cutout.top, cutout.right, cutout.bottom)
            } else {
                // Below API 30 the cutout is not read, and an empty Rect with all sides zero is
                // published instead.
                Rect()
            }
            // Each inset dispatch replaces the previously stored Rect.
            insetsFlow.value = rect
            // The insets are returned unconsumed, so they are passed on unchanged.
            insets
        }
    }

    private fun applyDividerStyle(view: View, visible: Boolean, colors: PadColors) {
        // The visible flag goes straight to setEnabledWithAlpha, and the background color below is
        // applied whatever that flag is.
        view.setEnabledWithAlpha(visible)
        view.setBackgroundColor(
            MaterialColors.compositeARGBWithAlpha(
                colors.color(),
                0
            )
        )
    }

    /**
     * For example, landscape with allowTouchOverlay true turns off all three dividers, while
     * portrait turns on only the horizontal one whatever the config says.
     */
    private fun updateDividers(orientation: Int, colors: PadColors, controllerConfig: ControllerConfig) {
        val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT
        // Vertical dividers are enabled only in landscape and only when controllerConfig.allowTouchOverlay is
        // false. The horizontal divider is enabled only in portrait.
        val showVerticalDividers = !isPortrait && !controllerConfig.allowTouchOverlay

        applyDividerStyle(binding.horizontaldividier, isPortrait, colors)
        applyDividerStyle(binding.leftverticaldivider, showVerticalDividers, colors)
        applyDividerStyle(binding.rightverticaldivider, showVerticalDividers, colors)
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Seeding the flow before initObserver runs means the first collection sees the real
        // orientation instead of the portrait default.
        orientationFlow.value = currentOrientation()
        setupInsetsListener()
        configureWindowInsets()
        initObserver()
        setupButtons()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the orientation is taken from the new configuration, so other configuration changes
        // that keep the same orientation leave the preview as it is.
        orientationFlow.value = newConfig.orientation
    }
}
