/*
 * Runs one game session on a GLRetroView. onCreate reads the game and core config from the intent
 * and starts loadGame, whose flow is handled by LoadingStateCollector and LoadGameErrorHandler;
 * startGame builds the view and publishes it in retroGameViewFlow, and the coroutines of
 * initializeFlows wait on that flow before they hide the loading view or watch the view's errors.
 * Key and motion events enter through the input overrides into two shared flows, which are
 * combined with the controller config observables before they reach the view. Game menu results
 * arrive in onActivityResult and run in lifecycleScope. Errors from the loader or from the view
 * end in handleGameLoaderError, which either retries once or finishes with RESULT_CANCELED.
 */
package app.game.activity

import android.content.Intent
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.tuples.Tuple2
import app.tuples.Tuple4
import app.ui.ImmersiveActivity
import com.game.boy.mobile.feature.gamemenu.GameMenuActivity
import com.game.boy.shared.InterAdsActivity
import com.swordfish.lemuroid.lib.cheat.CheatCode
import com.swordfish.lemuroid.lib.cheat.CheatManager
import com.swordfish.lemuroid.lib.game.GameLoader
import com.swordfish.lemuroid.lib.game.GameLoaderError
import com.swordfish.lemuroid.lib.library.CoreID
import com.swordfish.lemuroid.lib.library.SystemCoreConfig
import com.swordfish.lemuroid.lib.library.db.entity.Game
import com.swordfish.lemuroid.lib.saves.SaveState
import com.swordfish.lemuroid.lib.saves.StatesManager
import com.swordfish.libretrodroid.GLRetroView
import com.swordfish.libretrodroid.GLRetroViewData
import com.swordfish.libretrodroid.Variable
import controller.forDevice
import gba.game.emulator.metaverse.R
import input.KeyCode
import input.MappedKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.utils.launchOnLifecycle
import org.koin.android.ext.android.inject
import ui.ToastHelper

/**
 * The game screen: loads the game of the intent's extras through [GameLoader] into a [GLRetroView],
 * restores the autosave, forwards keys and motion of physical pads (bindings and ports from the
 * input settings store; the menu shortcut opens the game menu), runs the game menu's results (save
 * and load slots through [InterAdsActivity], cheats), and on back stores SRAM and the autosave and
 * returns to the caller.
 */
abstract class BaseGameActivity : ImmersiveActivity() {

    /**
     * Both are set in onCreate from the intent extras before any loading starts; reading them
     * earlier throws, which is why getGame checks isInitialized.
     */
    protected lateinit var game: Game
    protected lateinit var systemCoreConfig: SystemCoreConfig

    /**
     * Each of these is built on first access by the provider object passed to lazy, not when the
     * activity is constructed.
     */
    private val controllerConfigsManager by lazy(ControllerConfigsManagerProvider(this, null, null))
    private val savesManager by lazy(SavesManagerProvider(this, null, null))
    private val statesPreviewManager by lazy(StatesPreviewManagerProvider(this, null, null))
    private val gameLoader by lazy(KoinLazyProviderA(this, null, null))
    protected val settingsManager by lazy(KoinLazyProviderB(this, null, null))
    private val gameService by lazy(KoinLazyProviderC(this, null, null))
    /**
     * Koin's inject() also resolves lazily, on first access.
     */
    private val statesManager: StatesManager by inject()
    private val cheatManager: CheatManager by inject()

    protected lateinit var gameContainer: FrameLayout
    protected lateinit var leftGamePadContainer: FrameLayout
    protected lateinit var rightGamePadContainer: FrameLayout
    private lateinit var loadingView: View
    private lateinit var loadingMessage: TextView

    /**
     * Stays null until startGame runs; every method that talks to the core returns early or does
     * nothing while it is null.
     */
    protected var retroGameView: GLRetroView? = null
    /**
     * Carries the same view as retroGameView, so that coroutines started before the view exists
     * can suspend on filterNotNull().first() until startGame sets it.
     */
    protected val retroGameViewFlow = MutableStateFlow<GLRetroView?>(null)
    /**
     * The extra buffer lets tryEmit in onKeyDown and onKeyUp succeed without suspending while the
     * collector is busy; once 64 events wait for a slow collector, tryEmit returns false and that
     * event is not queued.
     */
    private val keyEventsFlow = MutableSharedFlow<KeyEvent>(extraBufferCapacity = 64)
    private val motionEventsFlow = MutableSharedFlow<MotionEvent>(extraBufferCapacity = 64)
    /**
     * Trigger keys that sendMotionEvent currently holds down, so a key event is sent only when an
     * axis crosses the threshold and not on every motion sample.
     */
    private val pressedTriggers = mutableSetOf<Int>()
    /**
     * Re-read from the settings on every loadGame; it is also the value snapshotted by
     * gameSettings.
     */
    private var autoSaveEnabled = true
    private var hdMode = false
    private var shaderFilter: String? = null
    /**
     * Set once the first event passes FrameRenderedFilterFlow; autoSaveAndFinish writes SRAM and
     * the autosave only after that.
     */
    private var gameRunning = false
    /**
     * Limits handleGameLoaderError to one retry without saves per activity.
     */
    private var retried = false

    /** The game's settings the loading pieces read. */
    class GameSettings(private val autoSave: Boolean) {
        fun autoSaveEnabled() = autoSave
    }

    /** The running core, as the cheat piece reads it. */
    class CoreSelection(private val coreID: CoreID) {
        fun coreId() = coreID
    }

    /** What [startGame] needs, built by [buildGameParams] once the game is loaded. */
    data class GameParams(
        val loadedGame: GameLoader.GameData,
        val restoreAutoSave: Boolean,
        val restoreAutoSaveOnError: Boolean,
        val gameStateSlotName: String,
        val coldBoot: Boolean,
        val fakeBootOnly: Boolean,
    )

    /**
     * The JVM name keeps this function apart from the getGame() getter generated for the protected
     * game property, which would otherwise clash.
     */
    @JvmName("gameOrNull")
    fun getGame(): Game? = if (::game.isInitialized) game else null

    @JvmName("cheatManagerOf")
    fun getCheatManager(): CheatManager = cheatManager

    /**
     * A new snapshot on each call: a later change to autoSaveEnabled is not seen by a GameSettings
     * built earlier.
     */
    fun gameSettings() = GameSettings(autoSaveEnabled)

    /**
     * Only valid after onCreate: before that the lateinit systemCoreConfig throws.
     */
    fun coreSelection() = CoreSelection(systemCoreConfig.coreID)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The views are looked up before loadGame starts, because its error path writes
        // loadingMessage.
        setContentView(R.layout.activity_game)
        gameContainer = findViewById(R.id.gameContainer)
        leftGamePadContainer = findViewById(R.id.leftgamepad)
        rightGamePadContainer = findViewById(R.id.rightgamepad)
        loadingView = findViewById(R.id.loadingView)
        loadingMessage = findViewById(R.id.loadingMessage)

        // A missing extra makes the cast throw, so callers must pass both extras, as
        // LibraryConfig.launchGame does.
        game = intent.getSerializableExtra(EXTRA_GAME) as Game
        systemCoreConfig = intent.getSerializableExtra(EXTRA_SYSTEM_CORE_CONFIG) as SystemCoreConfig
        // Paired with gameService.stop() in onDestroy.
        gameService.start(game)

        // First load: restore per the extra, autoSave true, no slot name, saves not ignored, not a
        // retry; the retry in handleGameLoaderError passes false, false, "", true, true instead.
        loadGame(intent.getBooleanExtra(EXTRA_LOAD_SAVE, false), true, "", false, false)
        initializeFlows()
    }

    private fun loadGame(restoreState: Boolean, autoSave: Boolean, slotName: String, ignoreSave: Boolean, isRetry: Boolean) {
        lifecycleScope.launch {
            // The settings are read on every load, so a retry uses their current values.
            autoSaveEnabled = settingsManager.getAutosave()
            hdMode = settingsManager.getHdMode()
            shaderFilter = settingsManager.getShaderFilter()
            // The loader is asked to restore only when both the caller wants it and autosave is
            // on; EXTRA_LOAD_SAVE true with autosave off loads without restoring. catch sits
            // before collect, so it handles exceptions from the loader's flow, not ones thrown
            // inside the collector.
            gameLoader.load(game, restoreState && autoSaveEnabled, systemCoreConfig)
                .catch { LoadGameErrorHandler(this@BaseGameActivity).handle(it) }
                .collect(LoadingStateCollector(this@BaseGameActivity, restoreState, autoSave, slotName, ignoreSave, isRetry))
        }
    }

    private fun initializeFlows() {
        launchOnLifecycle(Lifecycle.State.CREATED) {
            // Suspends until startGame publishes a view; first() then stops collecting
            // retroGameViewFlow.
            val view = retroGameViewFlow.filterNotNull().first()
            // Waits for the first view event that FrameRenderedFilterFlow lets through before the
            // game counts as running and the loading view is hidden.
            FrameRenderedFilterFlow(view.getGLRetroEvents()).first()
            gameRunning = true
            loadingView.visibility = View.GONE
        }
        launchOnLifecycle(Lifecycle.State.CREATED) {
            val view = retroGameViewFlow.filterNotNull().first()
            // Exceptions of the error flow itself go to the logger; each emitted error goes to
            // FrameIndexCollector.
            view.getGLRetroErrors()
                .catch(GLRetroErrorsLogger()::invoke)
                .collect(FrameIndexCollector<Any?>(this@BaseGameActivity))
        }
        // Key handling is tied to STARTED, while the view watchers above only need CREATED.
        launchOnLifecycle(Lifecycle.State.STARTED) { collectGamePadKeys() }
        launchOnLifecycle(Lifecycle.State.STARTED) {
            // combine emits only after both sources have emitted once, so no motion reaches the
            // core before the port mapper has a value; after that each new motion event is sent
            // with the latest port mapper.
            combine(
                controllerConfigsManager.getGamePadPortMapperObservable(),
                motionEventsFlow,
                MotionEventPairAdapter::pairMotionEvent,
            ).collect { (ports, event) -> sendMotionEvent(event, ports(event.device)) }
        }
    }

    private suspend fun collectGamePadKeys() {
        // Local to one collection, so held keys start empty each time collection starts, and
        // ClearGamePadKeysHandler empties them when it ends or fails.
        val pressedKeys = mutableSetOf<Int>()
        combine(
            InputKeysFlow(controllerConfigsManager.getInputMenuShortCutObservable()),
            controllerConfigsManager.getGamePadPortMapperObservable(),
            controllerConfigsManager.getInputBindingsObservable(),
            KeyEventMapFlow(KeyEventFilterFlow(keyEventsFlow)),
            CombinedGamePadAdapter::pairGamePadEvent,
        )
            .onCompletion { ClearGamePadKeysHandler(pressedKeys).handle() }
            .catch(GamePadKeysErrorHandler(pressedKeys)::invoke)
            .collect { (shortcut, ports, bindings, event) ->
                val (device, action, keyCode) = event
                // The player port the device is assigned to by the port mapper.
                val port = ports(device)
                // Every action other than ACTION_DOWN counts as a release.
                if (action == KeyEvent.ACTION_DOWN) pressedKeys.add(keyCode) else pressedKeys.remove(keyCode)
                // The menu opens when all shortcut keys are held at once; for a shortcut {A, B},
                // pressing A then B opens it on B's down, which is not sent to the core (A's down
                // was). An empty shortcut never matches.
                if (shortcut.isNotEmpty() && pressedKeys.containsAll(shortcut)) {
                    // Cleared so the held keys do not reopen the menu; their later releases still
                    // reach the core as ordinary key events.
                    pressedKeys.clear()
                    displayOptionsDialog()
                    return@collect
                }
                // The device's bindings remap the key; a key without a binding reaches the core
                // unchanged.
                val boundKey = bindings(device)[KeyCode(keyCode)]?.keyCode ?: keyCode
                // Events that arrive before startGame are dropped.
                retroGameView?.sendKeyEvent(action, boundKey, port)
            }
    }

    /**
     * Sticks and hat to the core; the trigger axes of the device's key mapping become L2/R2 presses.
     */
    private fun sendMotionEvent(event: MotionEvent, port: Int) {
        // Motion that arrives before startGame is dropped.
        val view = retroGameView ?: return
        // Every sample sends all three sources: hat to the d-pad, X/Y to the left stick and Z/RZ
        // to the right stick.
        view.sendMotionEvent(GLRetroView.MOTION_SOURCE_DPAD, event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y), port)
        view.sendMotionEvent(GLRetroView.MOTION_SOURCE_ANALOG_LEFT, event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y), port)
        view.sendMotionEvent(GLRetroView.MOTION_SOURCE_ANALOG_RIGHT, event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ), port)
        // keyMap pairs each axis of the device with the key it stands for.
        event.device.forDevice().keyMap.forEach { (axis, key) ->
            val pressed = event.getAxisValue(axis) > 0.5f
            // Only a change of state sends a key: samples of 0.2, 0.7, 0.9 and 0.3 give one
            // ACTION_DOWN at 0.7 and one ACTION_UP at 0.3.
            if (pressed != key in pressedTriggers) {
                if (pressed) pressedTriggers.add(key) else pressedTriggers.remove(key)
                view.sendKeyEvent(if (pressed) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, key, port)
            }
        }
    }

    fun updateLoadingState(state: GameLoader.LoadingState) {
        // States other than the two loading steps keep the current text.
        loadingMessage.text = when (state) {
            is GameLoader.LoadingState.LoadingCore -> getString(R.string.game_loading_core)
            is GameLoader.LoadingState.LoadingGame -> getString(R.string.game_loading_game)
            else -> loadingMessage.text
        }
    }

    fun buildGameParams(
        loadedGame: GameLoader.GameData,
        restoreAutoSave: Boolean,
        restoreAutoSaveOnError: Boolean,
        gameStateSlotName: String,
        coldBoot: Boolean,
        fakeBootOnly: Boolean,
    ) = GameParams(loadedGame, restoreAutoSave, restoreAutoSaveOnError, gameStateSlotName, coldBoot, fakeBootOnly)

    fun startGame(params: GameParams) {
        val data = GLRetroViewData(this).apply {
            coreFilePath = params.loadedGame.coreLibrary
            gameFilePath = params.loadedGame.gameFile.absolutePath
            systemDirectory = params.loadedGame.systemDirectory.absolutePath
            savesDirectory = params.loadedGame.savesDirectory.absolutePath
            variables = params.loadedGame.coreVariables.map { Variable(it.key, it.value) }.toTypedArray()
            // A cold boot passes no saved RAM, so the core starts without its SRAM.
            saveRAMState = if (params.coldBoot) null else params.loadedGame.saveRAMData
            // hdMode and shaderFilter hold the values read by the last loadGame.
            hdMode = this@BaseGameActivity.hdMode
            shader = shaderFilter
        }
        val view = GLRetroView(this, data)
        gameContainer.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // retroGameView is set before the flow value, so coroutines resumed by retroGameViewFlow
        // already find the view there.
        retroGameView = view
        retroGameViewFlow.value = view
        lifecycleScope.launch {
            // A fake boot skips restoring the autosave; cheats are applied in either case, after
            // any restore.
            if (params.restoreAutoSave && !params.fakeBootOnly) {
                RestoreSaveStateSuspendLambda(params.loadedGame, this@BaseGameActivity).invoke(this)
            }
            // Each cheat's position in the list becomes its index in the core.
            applyCheatsToView(cheatManager.getCheats(game, systemCoreConfig.coreID).toTypedArray())
        }
    }

    /**
     * Maps the loader's error to its message, shows it and ends the game with RESULT_CANCELED. Saves
     * the loader could not read, with autosave on, are retried once without them.
     */
    fun handleGameLoaderError(error: GameLoaderError, settings: GameSettings) {
        // Retries only for unreadable saves with autosave on, once, and only while no view exists;
        // a serialization error from a running view also maps to SAVES but then ends the game.
        if (error == GameLoaderError.SAVES && settings.autoSaveEnabled() && !retried && retroGameView == null) {
            retried = true
            // The retry loads without restoring state, with autoSave off and saves ignored, and
            // marks itself as a retry.
            loadGame(false, false, "", true, true)
            return
        }
        // As an expression over the enum this when must cover every GameLoaderError, so a new
        // constant needs its message here.
        val message = when (error) {
            GameLoaderError.LOAD_CORE -> R.string.game_loader_error_load_core
            GameLoaderError.LOAD_GAME -> R.string.game_loader_error_load_game
            GameLoaderError.MISSING_BIOS -> R.string.game_loader_error_missing_bios
            GameLoaderError.SAVES -> R.string.game_loader_error_save
            GameLoaderError.GL_INCOMPATIBLE -> R.string.game_loader_error_gl_incompatible
            GameLoaderError.GENERIC -> R.string.game_loader_error_generic
        }
        // The message is shown both in the loading view and as a long toast before the activity
        // finishes.
        loadingMessage.setText(message)
        ToastHelper.showToast(this, message, Toast.LENGTH_LONG)
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Target of the view's error flow: each GLRetroView error code becomes the loader's error.
     */
    fun handleRetroError(errorCode: Int) {
        val error = when (errorCode) {
            // A refused cheat leaves the game running.
            GLRetroView.ERROR_CHEAT -> return
            GLRetroView.ERROR_LOAD_LIBRARY -> GameLoaderError.LOAD_CORE
            GLRetroView.ERROR_LOAD_GAME -> GameLoaderError.LOAD_GAME
            GLRetroView.ERROR_GL_NOT_COMPATIBLE -> GameLoaderError.GL_INCOMPATIBLE
            GLRetroView.ERROR_SERIALIZATION -> GameLoaderError.SAVES
            else -> GameLoaderError.GENERIC
        }
        // Takes the autosave setting as it is now.
        handleGameLoaderError(error, gameSettings())
    }

    suspend fun restoreSaveState(saveState: SaveState) {
        // Nothing is restored while no view exists.
        val view = retroGameView ?: return
        // The state is loaded only after the first event that AutoSaveFrameFlow lets through.
        AutoSaveFrameFlow(view.getGLRetroEvents()).first()
        try {
            // A refused state and a thrown exception are reported by different handlers.
            if (!loadStateSucceeded(saveState)) LoadSlotFailureHandler(false, this).handle()
        } catch (e: Throwable) {
            LoadStateErrorMessageHandler(e, this).handle()
        }
    }

    /**
     * False when there is no view or the core refuses the state.
     */
    fun loadStateSucceeded(saveState: SaveState): Boolean =
        retroGameView?.unserializeState(saveState.state) ?: false

    /** Writes the autosave (also the menu's quick save). */
    suspend fun saveState() {
        // The state is serialized on the calling thread; only the write runs on IO.
        val view = retroGameView ?: return
        val state = SaveState(view.serializeState())
        withContext(Dispatchers.IO) { statesManager.setAutoSave(game, systemCoreConfig.coreID, state) }
    }

    suspend fun saveStateSlot(index: Int) {
        val view = retroGameView ?: return
        val state = SaveState(view.serializeState())
        withContext(Dispatchers.IO) {
            // The slot gets both the state and a screenshot preview of PREVIEW_SIZE.
            statesManager.setSlotSave(game, systemCoreConfig.coreID, state, index)
            statesPreviewManager.setPreviewForSlot(game, view.takeScreenshot(PREVIEW_SIZE), systemCoreConfig.coreID, index)
        }
    }

    suspend fun loadStateSlot(index: Int) {
        try {
            // A slot with no saved state gives null and so counts as not loaded.
            val state = withContext(Dispatchers.IO) { statesManager.getSlotSave(game, systemCoreConfig.coreID, index) }
            // The && skips SaveStateLoadCheck when the slot is empty; the check runs on IO.
            val loaded = state != null && withContext(Dispatchers.IO) { SaveStateLoadCheck(this@BaseGameActivity, state).check() }
            // The result handler runs on Main whether the load succeeded or not.
            withContext(Dispatchers.Main) { LoadSlotFailureHandler(loaded, this@BaseGameActivity).handle() }
        } catch (e: Throwable) {
            LoadStateErrorMessageHandler(e, this).handle()
        }
    }

    private fun applyCheatsToView(cheats: Array<CheatCode>) {
        val view = retroGameView ?: return
        // A cheat's index in the array is its slot in the core, so the order given here must stay
        // the same between calls.
        cheats.forEachIndexed { index, cheat -> view.setCheat(index, cheat.isChecked, cheat.code) }
    }

    fun displayOptionsDialog() {
        val intent = Intent(this, GameMenuActivity::class.java)
            .putExtra(EXTRA_GAME, game)
            .putExtra(EXTRA_SYSTEM_CORE_CONFIG, systemCoreConfig)
        // The game menu's answer arrives in onActivityResult under DIALOG_REQUEST.
        startActivityForResult(intent, DIALOG_REQUEST)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            DIALOG_REQUEST -> lifecycleScope.launch {
                // DialogRequestSuspendLambda runs first; the extras below are then handled in
                // order, cheats, save/load, quit, and one result may carry several of them.
                DialogRequestSuspendLambda(this@BaseGameActivity).invoke(this)
                if (data?.hasExtra("RESULT_SET_CHEAT_CODE") == true) {
                    // A value of another type becomes null through as?, so the view's cheats stay
                    // as they are while ApplyCheatsSuspendLambda still receives null.
                    val cheats = (data.getSerializableExtra("RESULT_SET_CHEAT_CODE") as? ArrayList<CheatCode>)?.toTypedArray()
                    ApplyCheatsSuspendLambda(cheats, this@BaseGameActivity).invoke(this)
                    cheats?.let { applyCheatsToView(it) }
                }
                if (data?.hasExtra("RESULT_MENU_SAVE_LOAD") == true) {
                    // The slot action and slot number are passed on to InterAdsActivity, with 0
                    // when the menu left them out; its answer comes back under INTER_ADS_REQUEST.
                    val adsIntent = Intent(this@BaseGameActivity, InterAdsActivity::class.java)
                        .putExtra("RESULT_MENU_SAVE_LOAD", data.getIntExtra("RESULT_MENU_SAVE_LOAD", 0))
                        .putExtra("RESULT_STATE", data.getIntExtra("RESULT_STATE", 0))
                    startActivityForResult(adsIntent, INTER_ADS_REQUEST)
                }
                // Quitting from the menu saves like the back button does.
                if (data?.getBooleanExtra(RESULT_QUIT, false) == true) autoSaveAndFinish()
            }
            // The answer of the save/load step is handled by ActivityResultSuspendLambda.
            INTER_ADS_REQUEST -> lifecycleScope.launch { ActivityResultSuspendLambda(data, this@BaseGameActivity).invoke(this) }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only keys the device's mapping knows are taken from the system and queued; others, such
        // as Back, get the default handling. The event counts as handled even if tryEmit did not
        // queue it.
        if (KeyCode(keyCode) in event.device.forDevice().keyCodes) {
            keyEventsFlow.tryEmit(event)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (KeyCode(keyCode) in event.device.forDevice().keyCodes) {
            keyEventsFlow.tryEmit(event)
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        // Only events whose source includes the joystick bits reach the core; other motion gets
        // the default handling.
        if ((event.source and InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
            return super.onGenericMotionEvent(event)
        }
        // A copy is queued because the framework may reuse the original event after this returns.
        motionEventsFlow.tryEmit(MotionEvent.obtain(event))
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super.onBackPressed is not called; the activity finishes only through autoSaveAndFinish.
        lifecycleScope.launch { autoSaveAndFinish() }
    }

    /**
     * Stores SRAM and, with autosave on, the autosave (once the game runs), then returns RESULT_OK
     * with [gameResult].
     */
    protected suspend fun autoSaveAndFinish() {
        // Before the first rendered frame nothing is saved, yet the result is still RESULT_OK.
        retroGameView?.takeIf { gameRunning }?.let { view ->
            val sram = view.serializeSRAM()
            withContext(Dispatchers.IO) { savesManager.setSaveRAM(game, sram) }
            // The autosave is written after SRAM, and only with autosave on.
            if (autoSaveEnabled) saveState()
        }
        setResult(RESULT_OK, gameResult())
        finish()
    }

    /**
     * Subclasses can add extras to the result the caller receives.
     */
    protected open fun gameResult() = Intent()

    override fun onDestroy() {
        // The game service is stopped before the base class is destroyed.
        gameService.stop()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_GAME = "EXTRA_GAME"
        const val EXTRA_SYSTEM_CORE_CONFIG = "EXTRA_SYSTEM_CORE_CONFIG"
        const val EXTRA_LOAD_SAVE = "EXTRA_LOAD_SAVE"
        const val EXTRA_LEANBACK = "EXTRA_LEANBACK"
        const val RESULT_QUIT = "RESULT_QUIT"
        const val DIALOG_REQUEST = 100
        const val INTER_ADS_REQUEST = 101
        /**
         * Size passed to takeScreenshot for the slot previews.
         */
        private const val PREVIEW_SIZE = 320

        /**
         * Packs the values in the order that collectGamePadKeys destructures them: shortcut keys,
         * port mapper, bindings, and device, action and key code.
         */
        suspend fun combineInputs(
            keys: Set<Int>,
            ports: (InputDevice) -> Int,
            bindings: (InputDevice) -> Map<KeyCode, MappedKey>,
            event: Triple<InputDevice, Int, Int>,
        ) = Tuple4(keys, ports, bindings, event)

        /**
         * Packs the port mapper with a motion event, in the order that initializeFlows
         * destructures them.
         */
        suspend fun pairMotionEvent(ports: (InputDevice) -> Int, event: MotionEvent) = Tuple2(ports, event)
    }
}
