/*
 * Connects the emulator view to the touch pads and drives the premium lock timers. onCreate reads
 * the orientation, the core's first controller config and the stored free time, builds the pads,
 * then starts four coroutines. One lays out the pads when the config, the enabled inputs, the
 * touch settings or the cutout insets change. One reloads the touch settings per controller and
 * orientation, one forwards pad events to the game view, and one runs the touch menu job. onResume
 * starts the active lock style's timer, onPause resets every timer, and timeLeft, which the timers
 * update, becomes the result.
 */
package com.game.boy.mobile.feature.game

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.game.activity.BaseGameActivity
import app.input.PressMode
import app.remoteconfig.ExperimentConfig
import app.themes.AppTheme
import app.tracking.BillingViewModel
import app.tuples.Tuple5
import com.swordfish.lemuroid.lib.controller.ControllerConfig
import com.swordfish.lemuroid.lib.controller.TouchControllerSettingsManager
import com.swordfish.lemuroid.lib.library.ControllerConfigs
import com.swordfish.libretrodroid.GLRetroView
import controller.Pad
import controller.SettingsStore
import gamepad.PadBuilder
import gamepad.PadLayoutFactory
import gba.game.emulator.metaverse.R
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * The game screen of the app: the touch pads (hidden while a physical pad is connected, placed
 * inside the display cutout), the touch menu button, and the premium lock chosen by
 * ExperimentConfig.lockPremiumStyle: 1 counts down the free play time, then shows a 10 s notice and
 * the free-to-play lock; 2 shows the lock banner after timeToBanner. The timers never run for a
 * purchase or a free country (CountdownTimerBase). The result carries the free time left.
 */
class GameActivity : BaseGameActivity() {

    /**
     * Both are resolved on first use. sharedPreferences feeds the touch settings manager, and
     * keyValueStorage holds the played time and the theme name.
     */
    private val sharedPreferences by lazy(SharedPreferencesLazy(this, null, null))
    private val keyValueStorage by lazy(SettingsServiceLazy(this, null, null))
    private val billingViewModel: BillingViewModel by inject()
    private val inputSettings: SettingsStore by inject()

    var leftPad: Pad? = null
    var rightPad: Pad? = null

    /**
     * Starts null and is filtered out, so the pads are not laid out until the first touch settings
     * have been retrieved.
     */
    private val touchControllerSettingsFlow = MutableStateFlow<TouchControllerSettingsManager.Settings?>(null)
    /**
     * Starts as an empty Rect, so before any insets arrive the pads get zero padding.
     */
    private val insetsFlow = MutableStateFlow<Rect?>(Rect())
    private val orientationFlow = MutableStateFlow(0)
    /**
     * Defaults to the GBA config; onCreate replaces it with the first config under key 0 of the
     * core when there is one.
     */
    private val controllerConfigFlow = MutableStateFlow(ControllerConfigs.GBA)
    /**
     * Holds true while the pads are visible. The touch menu job only hears the true values, as
     * Unit ticks.
     */
    private val padsShownFlow = MutableStateFlow(false)

    /**
     * Once a lock has been shown, onResume no longer starts the style 1 countdown.
     */
    private var lockShown = false
    private var timeLeft = 0L
    /**
     * LockTimer receives timeLeft as it is at first access. Under style 1 that first access is in
     * onResume, after onCreate has loaded the stored time. Later changes to timeLeft do not reach
     * this constructor argument.
     */
    private val lockTimer by lazy { LockTimer(this, timeLeft, billingViewModel) }
    private val lockBannerTimer by lazy {
        // The banner delay is the remote timeToBanner value cast to Long, so that value must hold
        // a Long.
        LockBannerTimer(this, ExperimentConfig.timeToBanner.second as Long, billingViewModel)
    }
    private val timerCountdownTask by lazy { TimerCountdownTask(this, billingViewModel) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orientationFlow.value = resources.configuration.orientation
        systemCoreConfig.controllerConfigs[0]?.firstOrNull()?.let { controllerConfigFlow.value = it }
        // Falls back to the remote free-play time when nothing is stored, so a first game starts
        // with the full timeToFreePlay.
        timeLeft = keyValueStorage.getLong("PREF_TIME_PLAYED", ExperimentConfig.timeToFreePlay.second as Long)
        // Runs before the coroutines below, which read leftPad and rightPad when they start;
        // rightPad!! depends on setupPads having run.
        setupInsetsListener()
        setupPads()

        // Each layout takes the latest value of every input. For example, rotating changes the
        // touch settings, which runs layoutPads again with the new scale.
        lifecycleScope.launch(LoggingExceptionHandler(CoroutineExceptionHandler.Key)) {
            combine(controllerConfigFlow, controllerConfigFlow.map { it.touchControllerID }, ControllerConfigPairFunction)
                .combine(
                    combine(
                        TouchControllerVisibilityFlow(inputSettings.getEnabledInputsObservable()),
                        touchControllerSettingsFlow.filterNotNull(),
                        insetsFlow.filterNotNull(),
                        VisibilitySettingsFunction,
                    ),
                    TouchControllerConfigCombiner(),
                )
                .collect { layoutPads(it) }
        }
        lifecycleScope.launch(LoggingExceptionHandler(CoroutineExceptionHandler.Key)) {
            val settingsManager = TouchControllerSettingsManager(sharedPreferences)
            // Settings are looked up by touch controller id and orientation, so one controller can
            // keep a different scale in portrait and in landscape.
            combine(controllerConfigFlow, orientationFlow) { config, orientation ->
                settingsManager.retrieveSettings(config.touchControllerID, orientation)
            }.collect { touchControllerSettingsFlow.value = it }
        }
        lifecycleScope.launch(LoggingExceptionHandler(CoroutineExceptionHandler.Key)) {
            // The pads are read once when this starts, and events from both are merged into one
            // stream.
            val pads = listOfNotNull(leftPad, rightPad)
            merge(*pads.map { it.events() }.toTypedArray()).collect { event ->
                val view = retroGameView ?: return@collect
                when (event) {
                    is Pad.Event.Button -> view.sendKeyEvent(event.action, event.keyCode)
                    is Pad.Event.Direction -> view.sendMotionEvent(GLRetroView.MOTION_SOURCE_DPAD, event.x, event.y)
                }
            }
        }
        lifecycleScope.launch(LoggingExceptionHandler(CoroutineExceptionHandler.Key)) {
            // The job gets the right pad's menu events, this activity, and a signal that fires
            // each time the pads become visible.
            TouchMenuJob(rightPad!!.menuEvents(), this@GameActivity, padsShownFlow.filter { it }.map { }).run()
        }
    }

    /** The game keeps running through rotations (manifest configChanges); the pads follow. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        orientationFlow.value = newConfig.orientation
    }

    private fun setupInsetsListener() {
        window.decorView.setOnApplyWindowInsetsListener { view, insets ->
            insetsFlow.value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val cutout = insets.getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout())
                Rect(cutout.left, cutout.top, cutout.right, cutout.bottom)
            } else {
                Rect()
            }
            // Passing the insets on keeps the view's default inset handling.
            view.onApplyWindowInsets(insets)
        }
    }

    /** The pads and the screen behind the game take the applied theme's colours, as its preview shows them. */
    private fun setupPads() {
        // Uses the default theme's name when no theme name is stored.
        val theme = AppTheme.fromName(keyValueStorage.getString("PREF_CURRENT_THEME", AppTheme.DEFAULT.name))
        val padTheme = PadLayoutFactory.createLayout(leftGamePadContainer, theme)
        gameContainer.background = padTheme.backgroundDrawable()
        // The last argument is false for the left pad and true for the right one, whose menuEvents
        // feed the touch menu job.
        leftPad = Pad(this, PadBuilder.buildPad(PadBuilder.Button.GBA_LEFT, PressMode.PRESS, padTheme), false)
        rightPad = Pad(this, PadBuilder.buildPad(PadBuilder.Button.GBA_RIGHT, PressMode.PRESS, padTheme), true)
        leftGamePadContainer.addView(leftPad)
        rightGamePadContainer.addView(rightPad)
    }

    private fun layoutPads(params: Tuple5<ControllerConfig, Int, Boolean, TouchControllerSettingsManager.Settings, Rect>) {
        // Only the visibility, the settings and the insets are used here; the config and its id
        // are ignored.
        val (_, _, visible, settings, insets) = params
        val visibility = if (visible) View.VISIBLE else View.GONE
        leftGamePadContainer.visibility = visibility
        rightGamePadContainer.visibility = visibility
        // Each pad avoids the cutout on its own side and at the bottom; the top inset is never
        // applied. For example, a 60 px left cutout pads only the left container by 60.
        leftGamePadContainer.setPadding(insets.left, 0, 0, insets.bottom)
        rightGamePadContainer.setPadding(0, 0, insets.right, insets.bottom)
        // The default scale, 0.5, draws the pads at their own size.
        listOfNotNull(leftPad, rightPad).forEach {
            it.scaleX = settings.scale + 0.5f
            it.scaleY = settings.scale + 0.5f
        }
        // Hiding the pads releases any keys they still hold, so no press stays down while they are
        // gone.
        if (!visible) prepareTouchMenu()
        padsShownFlow.value = visible
    }

    /** Releases the touch pads' keys before the menu covers the game. */
    fun prepareTouchMenu() {
        leftPad?.releaseAll()
        rightPad?.releaseAll()
    }

    fun showTouchMenu() = displayOptionsDialog()

    fun lockTimerView(): View = findViewById(R.id.lockTimerView)

    fun lockProgressBar(): ProgressBar = findViewById(R.id.lockProgressBar)

    fun lockCountdownText(): TextView = findViewById(R.id.lockCountdownText)

    /**
     * Showing the lock zeroes timeLeft, so gameResult then reports no free time left.
     */
    fun setLockShown(shown: Boolean) {
        lockShown = shown
        if (shown) timeLeft = 0L
    }

    fun updateLockTimer(millis: Long) {
        timeLeft = millis
    }

    /** Shows the 10 s notice over the game; TimerCountdownTask then opens the free-to-play lock. */
    fun showLockScreen() {
        lockTimerView().visibility = View.VISIBLE
        // The notice's progress bar runs on a 0 to 100 scale.
        lockProgressBar().max = 100
        timerCountdownTask.start()
    }

    fun startLockActivity(activityClass: Class<out Activity>) {
        prepareTouchMenu()
        // Pad keys are released first because the lock activity covers the game; its result comes
        // back in onActivityResult under LOCK_REQUEST.
        startActivityForResult(Intent(this, activityClass), LOCK_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a lock result that asks to go back home ends the game, after its autosave. Any
        // other result returns to play.
        if (requestCode == LOCK_REQUEST && data?.getBooleanExtra("RESULT_BACK_TO_HOME", false) == true) {
            lifecycleScope.launch { autoSaveAndFinish() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Any other style value starts no timer, and the cast requires the remote value to be an
        // Int.
        when (ExperimentConfig.lockPremiumStyle.second as Int) {
            1 -> if (!lockShown) lockTimer.start()
            2 -> lockBannerTimer.start()
        }
    }

    override fun onPause() {
        // Reaching the lazy timers here creates any that do not exist yet, whatever the style, and
        // resetting all three leaves none running while paused.
        lockTimer.reset()
        lockBannerTimer.reset()
        timerCountdownTask.reset()
        super.onPause()
    }

    /**
     * The caller receives the free time left, which is 0 after the lock was shown.
     */
    override fun gameResult(): Intent = Intent().putExtra("PLAY_GAME_TIME_LEFT", timeLeft)

    companion object {
        const val LOCK_REQUEST = 102
    }
}
