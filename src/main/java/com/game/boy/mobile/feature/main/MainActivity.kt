/*
 * Runs the app's main screen: a bottom navigation bar bound to a Navigation host, a floating add
 * button that opens an animated sub-menu for importing a file or scanning for games, a banner
 * area, and premium or remove-ads icons driven by purchase state. onCreated installs a crash
 * handler, wires navigation, observes billing and the view model, subscribes to several bus event
 * types under this screen's key, and then picks between onboarding, a guide and the launchZennoTo
 * flow. Picked files go from the document picker through handleFolderResult into the view model,
 * while scan results arrive as bus events that lead to a dialog about new or missing games. A
 * static instance is kept from onCreated to onDestroy, and ads and paywalls are skipped whenever a
 * legacy purchase exists.
 */
package com.game.boy.mobile.feature.main

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.animation.doOnEnd
import androidx.core.animation.doOnStart
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import androidx.preference.PreferenceManager
import app.subscription.setupBanner
import co.solvaza.library.managers.PermissionRequest
import com.game.boy.App
import com.game.boy.databinding.ActivityMainBinding
import com.game.boy.mobile.feature.ExceptionActivity
import com.game.boy.mobile.feature.dialog.NewsGameDialog
import com.game.boy.mobile.feature.dialog.OptSyncFunctionDialog
import com.game.boy.mobile.feature.dialog.RemoveAdsDialog
import com.game.boy.mobile.feature.dialog.ScanDialog
import com.game.boy.mobile.feature.dialog.TwoButtonDialog
import com.game.boy.mobile.feature.dialog.WarningChangeFolderDialog
import com.game.boy.mobile.feature.qna.QnAActivity
import app.settings.SettingsManager as GameBoySettingsStore
import com.google.android.play.core.review.ReviewManagerFactory
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import co.solvaza.library.views.base.CommonBaseActivity as BaseActivity
import com.swl.gopro.base_lib.utils.Event
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import com.swordfish.lemuroid.lib.library.db.entity.Game
import app.utils.CountWrapper
import app.utils.FromScreen
import app.utils.MainEvent
import app.utils.ScreenEvent
import app.utils.ShowAdEvent
import app.utils.ShowGuideEvent
import app.utils.setGone as gone
import app.utils.setOnSafeClickListener
import app.utils.setVisible as visible
import app.remoteconfig.AnalyticsEvent
import config.EventNames
import config.ParamNames
import config.ParamValues
import app.remoteconfig.DsCondition as PaywallSource
import config.RemoveAdsConfig
import display.DisplayUtils
import app.ads.BooleanPreferenceLiveData
import app.ads.PreferenceProperty as PreferenceLiveData
import extensions.captureViewBitmap
import app.ads.launchWhenCreated as collectIn
import helpers.AppContextHolder
import app.billing.hasLegacyPurchase
import gba.game.emulator.metaverse.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.reload.logDebug
import app.tracking.Analytics
import app.tracking.BillingViewModel
import app.tracking.NotificationHelper
import app.tracking.SettingsRepository
import org.koin.android.ext.android.inject
import storage.KeyValueStorage
import sync.LibraryIndex
import app.main.MainContract
import app.zennoto.launchZennoTo
import app.zennoto.openOnBoarding
import app.zennoto.trackEventWithParams
import tasks.launchCatching
import widget.visibleIf
import java.util.ArrayList
import kotlin.math.roundToInt

/**
 * Setup runs from the base class's onCreated override, and views are reached through viewbinding;
 * MainContract is served by the activity getter and by isScanning.
 */
class MainActivity : BaseActivity<ActivityMainBinding>(ActivityMainBinding::class.java), MainContract {
    companion object {
        /**
         * Holds this activity from onCreated until onDestroy; getInstance returns null outside
         * that span, so callers must check for null.
         */
        private var instance: MainActivity? = null

        fun getInstance(): MainActivity? = instance
    }

    /**
     * Key that groups this screen's bus subscriptions in the bus's disposable map; it is read
     * through a getter, so it always matches the base class's current eventId.
     */
    private val busKey get() = eventId
    private var optionsMenuItem: MenuItem? = null
    /**
     * Sent to QnAActivity as the IS_GUIDE extra; reset to 0 on every tab change and set to 1 only
     * when the theme tab is entered.
     */
    private var guideMode = 0
    /**
     * Makes ShowGuideEvent show the guide at most once per activity instance.
     */
    private var guideShown = false
    /**
     * Set when the picker or permission flow starts; onActivityResult reads it to tell a picker
     * return from any other return and clears it in its else branch.
     */
    private var filePickerOpen = false
    /**
     * Mirror of the folder preference; null or empty greys out and disables the add controls, and
     * the value is passed as it is to importFile.
     */
    private var externalFolder: String? = null
    /**
     * Open state of the add sub-menu; toggleSubMenu compares against it to skip repeated requests.
     */
    private var subMenuOpen = false
    /**
     * Label of the last reported destination; null until the first destination arrives, which is
     * stored without tracking.
     */
    private var currentPage: String? = null
    /**
     * Last value carried by a ScreenEvent, shown as the fail count in the new-games dialog.
     */
    private var failedCount = 0
    private val purchaseManager: BillingViewModel by inject()
    val billingViewModel: BillingViewModel get() = purchaseManager
    private val adsManager: SettingsRepository by inject()
    private val prefs: KeyValueStorage by inject()
    private val scanController: LibraryIndex by inject()
    private val settingsStore: GameBoySettingsStore by inject()
    private val database: RetrogradeDatabase by inject()
    private val rateHelper: NotificationHelper by inject()
    /**
     * Given the application context in setupToolbarAndNav, not this activity.
     */
    private val contextHolder = AppContextHolder()
    /**
     * These three are read once, when the activity is constructed. Later writes to the same keys,
     * such as in checkFirstLaunch or showGuide, do not update these fields.
     */
    private var runFirstGuide = prefs.getBoolean("PREF_RUN_FIRST_GUIDE", true)
    private var runFirstTime = prefs.getBoolean("pref_run_first_time", true)
    private var versionCode = prefs.getInt("PREF_VERSION_CODE", 291)
    private val syncPreference by lazy {
        BooleanPreferenceLiveData(
            prefs.sharedPreferences(),
            "PREF_NEW_SAVE_SYNC",
            false
        )
    }

    /**
     * Registered while the activity is constructed, since the result API requires registration
     * before the activity is started; every result goes to handleFolderResult.
     */
    private var fileDialogLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> handleFolderResult(result) }

    /**
     * Lazy so the default shared preferences are opened only when first observed in initViewModel;
     * the empty-string default means no folder has been chosen.
     */
    private val folderPreference by lazy {
        PreferenceLiveData(
            PreferenceManager.getDefaultSharedPreferences(this),
            getString(R.string.pref_key_extenral_folder),
            ""
        )
    }
    /**
     * These three are replaced with new animators on every toggleSubMenu call.
     */
    private var addButtonRotationAnimator = ValueAnimator()
    private var subMenuAnimator = ValueAnimator()
    private var subMenuWidthAnimator = ValueAnimator()
    /**
     * Captured on first use, inside the first position update and before any translation is
     * written, so each slide is measured from the sub-menu's resting offset.
     */
    private val subMenuTranslationY: Float by lazy { viewbinding.llSubMenu.translationY }
    /**
     * Latest newly found games from the view model; its emptiness picks between the new-games and
     * no-games dialogs and gates the banner ad view.
     */
    private var games: List<Game> = ArrayList()
    /**
     * The dialog instances below are created once and reused for every show.
     */
    private val newsDialog by lazy { NewsGameDialog() }
    private val twoButtonDialog by lazy { TwoButtonDialog() }
    private val optSyncDialog by lazy { OptSyncFunctionDialog() }
    private val reviewManager by lazy { ReviewManagerFactory.create(this) }
    private val removeAdsDialog by lazy { RemoveAdsDialog() }
    /**
     * The default handler in place when this activity was constructed, before
     * setupExceptionHandler replaces it; crashes chain to it and onDestroy puts it back.
     */
    private var uncaughtHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    /**
     * Opens the picker only when the permission is granted; a denial ends the flow without a
     * message.
     */
    private val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted -> if (isGranted) selectFile() }

    /**
     * Built by the factory with this activity, the storage and the database on first access.
     */
    private val viewModel: MainViewModel by viewModels {
        MainViewModel.MainViewModelFactory(this, prefs, database)
    }

    override val activity: Activity
        get() = this

    /**
     * A view model that has not yet posted a running state counts as not scanning.
     */
    override fun isScanning(): Boolean = viewModel.isRunning.value ?: false

    /**
     * The crash handler is installed first so failures later in setup reach ExceptionActivity;
     * initViewModel runs before checkFirstLaunch, so bus listeners and observers exist before any
     * launch dialog opens.
     */
    override fun onCreated(bundle: Bundle?) {
        setupExceptionHandler()
        adsManager.initParams(this)
        instance = this
        // The screen stays on while this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setupToolbarAndNav()
        updateAddButtons()
        observeBilling()
        initViewModel()
        checkFirstLaunch()
        // Once notifications are allowed, or on systems that need no runtime grant, the helper
        // shows its notification.
        requestNotificationPermission {
            NotificationHelper.show(rateHelper)
        }
    }

    /**
     * From API 33 POST_NOTIFICATIONS is a runtime permission, so the callback waits for a grant
     * and is never called on denial; older systems get it at once.
     */
    fun requestNotificationPermission(callback: () -> Unit) {
        if (Build.VERSION.SDK_INT >= 33) {
            Analytics.subscribe(
                PermissionRequest(
                    listOf("android.permission.POST_NOTIFICATIONS")
                ) { granted -> if (granted) callback() }
            )
        } else {
            callback()
        }
    }

    private fun setupExceptionHandler() {
        // Replaces the process-wide default handler, so an uncaught exception on any thread lands
        // in handleCrash.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            handleCrash(thread, throwable)
        }
    }

    /**
     * Starts ExceptionActivity with the throwable's message and then hands the crash to the
     * earlier handler; when that was null, only ExceptionActivity is started.
     */
    private fun handleCrash(thread: Thread, throwable: Throwable) {
        ExceptionActivity.start(this, throwable.message)
        uncaughtHandler?.uncaughtException(thread, throwable)
    }

    /**
     * Sets the toolbar as the action bar and clears the backgrounds of the navigation bar and main
     * button; the controller is wired later, from the bar's message queue.
     */
    fun setupToolbarAndNav() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        contextHolder.init(applicationContext)
        val binding = viewbinding
        binding.navView.background = null
        // The cast throws if the container with this id holds anything but a NavHostFragment.
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // Posted so the controller is looked up after the current setup pass returns rather than
        // during it.
        binding.navView.post {
            setupNavController(navHost, this, binding)
        }
        binding.fabMain.background = null
    }

    private fun setupNavController(
        navHostFragment: NavHostFragment,
        activity: MainActivity,
        binding: ActivityMainBinding
    ) {
        val controller = navHostFragment.findNavController()
        // These four tabs count as top level, so the action bar shows no up arrow on any of them.
        val topLevelDestinations = setOf(
            R.id.navigation_home,
            R.id.navigation_categories,
            R.id.navigation_theme,
            R.id.navigation_settings
        )
        activity.setupActionBarWithNavController(controller, AppBarConfiguration(topLevelDestinations))
        val navView = binding.navView
        navView.setupWithNavController(controller)
        controller.addOnDestinationChangedListener { c, destination, bundle ->
            onDestinationChanged(activity, c, destination, bundle)
        }
    }

    /**
     * Same-label changes do nothing; a new label resets guideMode, is tracked through
     * setCurrentPage when it matches one of four string resources, and closes the sub-menu. A
     * label that matches none still resets guideMode and closes the menu but leaves currentPage
     * unchanged, so the next change is compared with the older page.
     */
    private fun onDestinationChanged(
        activity: MainActivity,
        controller: NavController,
        destination: NavDestination,
        bundle: Bundle?
    ) {
        val previousPage = activity.currentPage
        // The first destination only records its label, so opening the screen is not tracked as a
        // tab click.
        if (previousPage == null || previousPage.isEmpty()) {
            activity.currentPage = destination.label.toString()
            return
        }
        if (destination.label.toString() != activity.currentPage) {
            activity.guideMode = 0
            val label = destination.label.toString()

            // Labels are matched against string resources, so changing those strings changes which
            // destinations get tracked.
            if (label == activity.resources.getString(R.string.title_home)) {
                activity.setCurrentPage(destination.label.toString())
            } else if (label == activity.resources.getString(R.string.title_categories)) {
                activity.setCurrentPage(destination.label.toString())
            } else if (label == activity.resources.getString(R.string.game_theme)) {
                activity.guideMode = 1
                activity.setCurrentPage(destination.label.toString())
            } else if (label == activity.resources.getString(R.string.title_settings)) {
                activity.setCurrentPage(destination.label.toString())
            }
            activity.toggleSubMenu(false)
        }
    }

    /**
     * Sends a click event with the page as its screen parameter, bumps the view model's tab
     * counter and then stores the page.
     */
    fun setCurrentPage(page: String) {
        trackEventWithParams(
            EventNames.click,
            mapOf(ParamNames.screen to page)
        )
        viewModel.switchTabCount()
        currentPage = page
    }

    fun initViewModel() {
        // Each folder change refreshes the enabled state and alpha of the add controls.
        folderPreference.observe(this) { folder ->
            externalFolder = folder
            updateAddButtons()
        }

        // collectIn ties collection to this activity's lifecycle; only true values show an
        // interstitial, with no follow-up action.
        viewModel.shouldShowAd.collectIn(this) { show ->
            if (show) showAdThen()
        }

        // A null list is stored as empty, which later counts as no games found.
        viewModel.newGames.observe(this) { newGames ->
            games = newGames ?: ArrayList()
        }

        // Only a state of exactly 0 hides the banner; null or any other value shows it, so 0 gives
        // GONE and 1 gives VISIBLE.
        viewModel.bannerState.observe(this) { state ->
            val root = viewbinding.layoutBanner.root
            root.visibility = if (state == null || state != 0) View.VISIBLE else View.GONE
        }

        // A true content stores the default play time under PREF_TIME_PLAYED; false leaves the
        // stored value alone.
        viewModel.savePlayTimeEvent.observe(this) { event: Event<Boolean> ->
            if (event.content) {
                // The cast requires the pair's second value to be a Long and throws otherwise.
                val seconds = AnalyticsEvent.defaultTimePlayed.second as Long
                prefs.putLong("PREF_TIME_PLAYED", seconds)
            }
        }

        // Each block registers one event type on the bus under this screen's key
        val eventBus = Analytics
        // Only the first of these checks creates the composite; the later ones find it, so all
        // five subscriptions share one container under busKey.
        if (eventBus.disposableMap[busKey] == null) {
            eventBus.disposableMap[busKey] = CompositeDisposable()
        }
        "Rxbus, New event listener: $busKey".logDebug()
        (eventBus.disposableMap[busKey] as CompositeDisposable?)?.add(
            eventBus.bus.ofType(ScreenEvent::class.java).observeOn(AndroidSchedulers.mainThread())
                .subscribe { e -> failedCount = e.value }
        )

        if (eventBus.disposableMap[busKey] == null) {
            eventBus.disposableMap[busKey] = CompositeDisposable()
        }
        "Rxbus, New event listener: $busKey".logDebug()
        (eventBus.disposableMap[busKey] as CompositeDisposable?)?.add(
            eventBus.bus.ofType(CountWrapper::class.java).observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The banner ad view shows only while no legacy purchase exists and the game
                    // list is non-empty, and then the matching scan-result dialog is considered.
                    val adView = viewbinding.layoutBanner.adView
                    val shouldShow = !purchaseManager.hasLegacyPurchase() && games.isNotEmpty()
                    adView.visibility = if (shouldShow) View.VISIBLE else View.GONE
                    handleScanNewGame()
                }
        )

        if (eventBus.disposableMap[busKey] == null) {
            eventBus.disposableMap[busKey] = CompositeDisposable()
        }
        "Rxbus, New event listener: $busKey".logDebug()
        (eventBus.disposableMap[busKey] as CompositeDisposable?)?.add(
            eventBus.bus.ofType(ShowGuideEvent::class.java).observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Repeated ShowGuideEvent posts after the first are ignored for this instance.
                    if (!guideShown) {
                        guideShown = true
                        showGuide()
                    }
                }
        )

        if (eventBus.disposableMap[busKey] == null) {
            eventBus.disposableMap[busKey] = CompositeDisposable()
        }
        "Rxbus, New event listener: $busKey".logDebug()
        (eventBus.disposableMap[busKey] as CompositeDisposable?)?.add(
            eventBus.bus.ofType(ShowAdEvent::class.java).observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Shows an interstitial with no follow-up action.
                    showAdThen()
                }
        )

        if (eventBus.disposableMap[busKey] == null) {
            eventBus.disposableMap[busKey] = CompositeDisposable()
        }
        "Rxbus, New event listener: $busKey".logDebug()
        (eventBus.disposableMap[busKey] as CompositeDisposable?)?.add(
            eventBus.bus.ofType(MainEvent::class.java).observeOn(AndroidSchedulers.mainThread())
                .subscribe { }
        )

        // Data is requested only after every observer and bus listener above is in place.
        viewModel.fetchData()
        // Every emitted value goes to showSyncDialog, which decides whether anything is shown.
        viewModel.syncEnabled.collectIn(this) { enabled ->
            showSyncDialog(enabled)
        }
    }

    /**
     * The dialog opens only when sync is off, this is not the first run (as read at construction),
     * PREF_NEW_SAVE_SYNC is false and no copy is shown; confirming switches to the settings tab.
     * Enabled sync clears PREF_SHOW_SYNC_DIALOG, while a disabled state that fails another check
     * writes nothing.
     */
    private fun showSyncDialog(enabled: Boolean) {
        if (!enabled && !runFirstTime && !prefs.getBoolean(
                "PREF_NEW_SAVE_SYNC",
                false
            ) && supportFragmentManager.findFragmentByTag(
                OptSyncFunctionDialog::class.java.simpleName
            ) == null
        ) {
            prefs.putBoolean("PREF_SHOW_SYNC_DIALOG", true)
            optSyncDialog.setOnConfirm {
                viewbinding.navView.selectedItemId = R.id.navigation_settings
            }
            // showNow adds the dialog synchronously, so a later tag lookup finds it at once.
            optSyncDialog.showNow(
                supportFragmentManager,
                OptSyncFunctionDialog::class.java.simpleName
            )
            supportFragmentManager.beginTransaction().commitNow()
        } else if (enabled) {
            prefs.putBoolean("PREF_SHOW_SYNC_DIALOG", false)
        }
    }

    /**
     * Called on create and on every folder change; each call sets alpha and enabled state again
     * and reattaches the three click listeners.
     */
    private fun updateAddButtons() {
        val binding = viewbinding
        binding.dvAdd.apply {
            // Without a folder both controls are disabled and drawn at half alpha.
            isEnabled = !externalFolder.isNullOrEmpty()
            alpha = if (externalFolder.isNullOrEmpty()) 0.5f else 1.0f
        }

        binding.ivPlus.apply {
            isEnabled = !externalFolder.isNullOrEmpty()
            alpha = if (externalFolder.isNullOrEmpty()) 0.5f else 1.0f
        }

        // Each click records an add-game click and flips the sub-menu state.
        binding.dvAdd.setOnSafeClickListener {
            trackEventWithParams(EventNames.click, mapOf(ParamNames.screen to ParamValues.addGame))
            toggleSubMenu(!subMenuOpen)
        }

        binding.vAddGames.setOnSafeClickListener {
            selectFile()
        }

        binding.vScan.setOnSafeClickListener {
            showScanDialog()
        }
    }

    fun openFilePicker() {
        val intent = Intent(android.content.Intent.ACTION_OPEN_DOCUMENT)
        intent.setType("*/*")
        intent.addCategory(android.content.Intent.CATEGORY_OPENABLE)
        fileDialogLauncher.launch(intent)
    }

    /**
     * Marks an external activity as opening and sets filePickerOpen before any branch, so the flag
     * is set even if the permission is later denied.
     */
    private fun selectFile() {
        App.setOpeningExternalActivity(true)
        filePickerOpen = true
        // API 29 and above open the picker with no storage permission check.
        if (Build.VERSION.SDK_INT > 28) {
            openFilePicker()
            return
        }
        val permission = "android.permission.WRITE_EXTERNAL_STORAGE"
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            openFilePicker()
        } else {
            // Asked again after an earlier denial too (the rationale case); only a denial with
            // "don't ask again" gets no dialog, and the system answers it at once.
            storagePermissionLauncher.launch(permission)
        }
    }

    /**
     * Only RESULT_OK with a non-null URI imports; a cancelled or empty result does nothing here.
     */
    private fun handleFolderResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.data?.let { uri ->
                viewModel.importFile(uri, externalFolder)
            }
        }
    }

    /**
     * Opening plays rotation (150 ms), slide up (100 ms) and widening (100 ms) in that order, 350
     * ms in all; closing plays the same three in reverse. A request equal to the current state
     * returns before anything is built.
     */
    private fun toggleSubMenu(value: Boolean) {
        if (subMenuOpen == value) return
        subMenuOpen = value

        val rotationInterpolator = AccelerateDecelerateInterpolator()
        val rotationAnimator = if (value) {
            ValueAnimator.ofFloat(0f, 1f)
        } else {
            ValueAnimator.ofFloat(1f, 0f)
        }.apply {
            addUpdateListener { animator ->
                updateAddButtonRotation(animator.animatedValue as Float)
            }
            duration = 150L
            interpolator = rotationInterpolator
        }
        // Stored in fields so the start and end hooks and the set below use these same instances.
        addButtonRotationAnimator = rotationAnimator

        val positionInterpolator = AccelerateDecelerateInterpolator()
        val positionAnimator = if (value) {
            ValueAnimator.ofFloat(0f, 1f)
        } else {
            ValueAnimator.ofFloat(1f, 0f)
        }.apply {
            addUpdateListener { animator ->
                updateSubMenuPosition(animator.animatedValue as Float, viewbinding.llSubMenu, subMenuTranslationY)
            }
            duration = 100L
            interpolator = positionInterpolator
        }
        subMenuAnimator = positionAnimator

        val widthInterpolator = AccelerateDecelerateInterpolator()
        val widthAnimator = if (value) {
            ValueAnimator.ofFloat(0f, 1f)
        } else {
            ValueAnimator.ofFloat(1f, 0f)
        }.apply {
            addUpdateListener { animator ->
                updateSubMenuWidth(animator.animatedValue as Float)
            }
            duration = 100L
            interpolator = widthInterpolator
        }
        subMenuWidthAnimator = widthAnimator

        // The sub-menu becomes visible as its slide starts and is hidden only after its closing
        // slide ends, so it is on screen for the whole motion.
        subMenuAnimator.doOnStart {
            if (value) viewbinding.llSubMenu.visible()
        }
        subMenuAnimator.doOnEnd {
            if (!value) viewbinding.llSubMenu.gone()
        }

        // The reversed order on closing narrows the menu before it slides down and before the
        // button turns back.
        AnimatorSet().apply {
            if (value) playSequentially(addButtonRotationAnimator, subMenuAnimator, subMenuWidthAnimator)
            else playSequentially(subMenuWidthAnimator, subMenuAnimator, addButtonRotationAnimator)
        }.start()
    }

    /**
     * Progress 0 to 1 turns the button and plus icon from 0 to 45 degrees and grows the corner
     * radius from 30 to 130; at 0.5 that is 22.5 degrees and a radius of 80.
     */
    private fun updateAddButtonRotation(progress: Float) {
        viewbinding.apply {
            dvAdd.rotation = 45f * progress
            dvAdd.cornerRadius = (30 + 100 * progress).roundToInt()
            ivPlus.rotation = 45f * progress
            dvAdd.invalidate()
        }
    }

    /**
     * Width grows from 57 dp to 137 dp while height stays 57 dp; at progress 0.5 the width is 97
     * dp, converted to pixels and rounded.
     */
    private fun updateSubMenuWidth(progress: Float) {
        val llSubMenu = viewbinding.llSubMenu
        llSubMenu.updateLayoutParams<ViewGroup.LayoutParams> {
            width = DisplayUtils.dpToPx(progress * 80.0f + 57.0f, this@MainActivity).roundToInt()
            height = DisplayUtils.dpToPx(57.0f, this@MainActivity).roundToInt()
        }
    }

    /**
     * Lifts the view by up to 60 dp above its resting offset; at progress 1 it sits at the start
     * offset minus the rounded pixel value of 60 dp.
     */
    private fun updateSubMenuPosition(progress: Float, view: View, startTranslationY: Float) {
        view.apply {
            translationY =
                startTranslationY - DisplayUtils.dpToPx(progress * 60.0f, this@MainActivity).roundToInt()
            invalidate()
        }
    }

    /**
     * Runs on a new main-thread scope whose handler swallows any exception. A non-empty list shows
     * the new-games dialog with counts, an empty list shows the no-games dialog, and games does
     * not change in between, so at most one opens per call.
     */
    private fun handleScanNewGame(): Job {
        return CoroutineScope(Dispatchers.Main).launch(CoroutineExceptionHandler { _, _ -> }) {
            // executePendingTransactions returns true when it ran any pending transaction, so the
            // dialog opens only when none were pending and no copy is found by tag.
            if (games.isNotEmpty() && supportFragmentManager.findFragmentByTag(NewsGameDialog::class.java.simpleName) == null && !supportFragmentManager.executePendingTransactions()) {
                val dialog = newsDialog
                dialog.setCountNews(games.size)
                dialog.setCountFails(failedCount)
                dialog.setProblemAction {
                    openHelp()
                    dialog.dismiss()
                }
                dialog.setDismissAction { newsDialog.dismiss() }
                newsDialog.showNow(supportFragmentManager, NewsGameDialog::class.java.simpleName)
                supportFragmentManager.beginTransaction().commitNow()
            }
            if (games.isEmpty() && supportFragmentManager.findFragmentByTag(TwoButtonDialog::class.java.simpleName) == null && !supportFragmentManager.executePendingTransactions()) {
                val dialog = twoButtonDialog
                dialog.setTitleRes(R.string.no_game_dialog_title)
                dialog.setDescriptionRes(R.string.no_game_dialog_description)
                // The first button closes the dialog and starts the same file selection as the add
                // sub-menu.
                dialog.setFirstAction {
                    dialog.dismiss()
                    selectFile()
                }
                dialog.setSecondAction { dialog.dismiss() }
                twoButtonDialog.showNow(supportFragmentManager, TwoButtonDialog::class.java.simpleName)
            }
        }
    }

    /**
     * While a scan runs, the progress view is shown and both sub-menu actions are disabled at half
     * alpha.
     */
    override fun onResume() {
        super.onResume()
        viewModel.isRunning.observe(this) { isRunning ->
            viewbinding.apply {
                progress.visibleIf(isRunning)
                vAddGames.isEnabled = !isRunning
                vAddGames.alpha = if (isRunning) 0.5f else 1.0f
                vScan.isEnabled = !isRunning
                vScan.alpha = if (isRunning) 0.5f else 1.0f
            }
        }
    }

    /**
     * Nothing changes until the ads manager reports ready. With no purchases and no legacy
     * purchase, ads are enabled and exactly one icon shows, premium or remove-ads depending on
     * RemoveAdsConfig; any purchase hides both.
     */
    fun observeBilling() {
        val binding = viewbinding
        purchaseManager.purchases.observe(this) { listOfPurchase ->
            if (!adsManager.isReady()) return@observe

            binding.layoutBanner.apply {
                // The collapsible extra and the banner flag follow the same null-or-nonzero rule
                // used by the bannerState observer.
                val bundle = Bundle().apply { putString("collapsible", "bottom") }
                val bannerState = viewModel.bannerState.value
                setupBanner(
                    adsManager,
                    purchaseManager,
                    FromScreen.HOME_SCREEN,
                    bundle,
                    bannerState == null || bannerState != 0
                )
            }

            optionsMenuItem?.let { menuItem ->
                val isVisible = listOfPurchase.isEmpty() && !purchaseManager.hasLegacyPurchase()
                menuItem.isVisible = isVisible
            }

            adsManager.isShowAds = listOfPurchase.isEmpty() && !purchaseManager.hasLegacyPurchase()
            binding.viewPremium.visibility =
                if (listOfPurchase.isEmpty() && !purchaseManager.hasLegacyPurchase() && !RemoveAdsConfig.isEnabled()) View.VISIBLE else View.GONE
            binding.viewRemoveAds.visibility =
                if (listOfPurchase.isEmpty() && !purchaseManager.hasLegacyPurchase() && RemoveAdsConfig.isEnabled()) View.VISIBLE else View.GONE

            // Any purchased product whose id contains lifetime4 closes the remove-ads dialog;
            // exceptions thrown by dismiss are caught and ignored.
            if (listOfPurchase.isNotEmpty()) {
                for (purchase in listOfPurchase) {
                    val products = purchase.products
                    for (item in products) {
                        if (item.contains("lifetime4", false)) {
                            try {
                                removeAdsDialog.dismiss()
                            } catch (e: Exception) {
                                e.fillInStackTrace()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The icon click listeners are attached here, so they exist only once the options menu has
     * been prepared.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        viewbinding.viewPremium.setOnSafeClickListener {
            showSyncDialogFor(PaywallSource.PREMIUM_ICON, FromScreen.HOME_SCREEN)
        }
        viewbinding.viewRemoveAds.setOnSafeClickListener {
            showRemoveAdsDialog(PaywallSource.REMOVE_ADS_ICON)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Runs for every result, including those of the registered launchers, because this code
     * follows super; each one closes the sub-menu.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        toggleSubMenu(false)

        // A successful return from anything but the picker shows an interstitial, then possibly
        // the remove-ads dialog, and stores the reported play time.
        if (resultCode == Activity.RESULT_OK && !filePickerOpen) {
            showAdThen { showDialogRemoveAds() }
            // Extras that lack PLAY_GAME_TIME_LEFT give 0 from getLong, while missing extras fall
            // back to the default play time.
            val seconds = if (data != null && data.extras != null) {
                data.extras!!.getLong("PLAY_GAME_TIME_LEFT")
            } else {
                AnalyticsEvent.defaultTimePlayed.second as Long
            }
            prefs.putLong("PREF_TIME_PLAYED", seconds)
        } else {
            filePickerOpen = false
        }
        // Results with this request code also go to the scan controller, set off in a coroutine on
        // the global scope through launchCatching.
        if (requestCode == 1001) {
            App.setOpeningExternalActivity(true)
            GlobalScope.launchCatching {
                scanController.handleActivityResult(true, this@MainActivity, resultCode, data)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_mobile_settings, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Up navigation is handed to the controller of the nav host container.
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        return navController.navigateUp()
    }

    /**
     * With a legacy purchase this returns at once, so onAdFinished never runs, and neither does a
     * follow-up such as showDialogRemoveAds; otherwise it runs when the ad's close listener fires.
     */
    fun showAdThen(onAdFinished: () -> Unit = {}) {
        if (purchaseManager.hasLegacyPurchase()) return
        adsManager.showInterstitialAd(
            this,
            "",
            true,
            AdCloseListener { onAdFinished() }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared so getInstance stops returning a destroyed activity.
        instance = null
        // The crash handler set in onCreated goes with this activity, so the one recreated after a
        // rotation chains to the handler before it, not to this destroyed activity.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler)
    }

    /**
     * The help item opens QnAActivity; every other item goes to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.menu_options_help) {
            openHelp()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * After a 500 ms pause the dialog shows on even counts only, so counts 0, 2 and 4 show it and
     * 1 and 3 do not; the counter rises on every call, even when the config is off.
     */
    private fun showDialogRemoveAds(): Job {
        return CoroutineScope(Dispatchers.Main).launch {
            delay(500L)
            val count = prefs.getInt("PREF_QUIT_GAME_REMOVE_ADS_COUNT", 0)
            if (count % 2 == 0 && RemoveAdsConfig.isEnabled()) {
                showRemoveAdsDialog(PaywallSource.QUIT_GAME)
            }
            prefs.putInt("PREF_QUIT_GAME_REMOVE_ADS_COUNT", count + 1)
        }
    }

    /**
     * Works from the values read at construction. A finished guide with versionCode of at least
     * 291 goes straight to the launchZennoTo flow; a first run opens onboarding and seeds the play
     * time; any other case shows the guide after 500 ms plus that flow. So runFirstGuide false
     * with versionCode 290 and runFirstTime false takes the last path.
     */
    fun checkFirstLaunch() {
        if (!runFirstGuide && versionCode >= 291) {
            showSyncDialogFor(PaywallSource.AT_LAUNCH, FromScreen.AT_LAUNCH)
            return
        }

        if (runFirstTime) {
            openOnBoarding()
            prefs.putBoolean("pref_run_first_time", false)
            val value = prefs
            val seconds = AnalyticsEvent.defaultTimePlayed.second as Long
            value.putLong("PREF_TIME_PLAYED", seconds)
        } else {
            Handler(mainLooper).postDelayed({
                showGuide()
            }, 500L)
            showSyncDialogFor(PaywallSource.AT_LAUNCH, FromScreen.AT_LAUNCH)
        }
    }

    /**
     * Skipped with a legacy purchase; both flags are true only for AT_LAUNCH. The source parameter
     * is the home screen name in every case, while screen carries the caller's value.
     */
    private fun showSyncDialogFor(source: PaywallSource, screen: FromScreen) {
        if (purchaseManager.hasLegacyPurchase()) return
        val atLaunch = PaywallSource.AT_LAUNCH
        launchZennoTo(
            this,
            source == atLaunch,
            source == atLaunch,
            source,
            hashMapOf(ParamNames.source to FromScreen.HOME_SCREEN.name),
            fromScreen = screen,
            iStorage = prefs
        )
    }

    /**
     * Shows the guide overlay and a tap target on viewClickGuide that outside taps cannot dismiss.
     * Tapping the target opens help, hides both overlays and writes the prefs that make the next
     * checkFirstLaunch skip the guide.
     */
    private fun showGuide() {
        viewbinding.viewGuide.visible()
        TapTargetView.showFor(
            this,
            TapTarget.forView(
                findViewById(R.id.viewClickGuide),
                "Tap here for downloading games",
                ""
            )
                .outerCircleColor(android.R.color.transparent)
                .outerCircleAlpha(0.0f)
                .titleTextSize(16)
                .titleTextColor(R.color.white)
                .descriptionTextColor(R.color.gray_dark)
                .dimColor(R.color.black)
                .drawShadow(true)
                .cancelable(false)
                .tintTarget(true)
                .transparentTarget(false)
                .icon(ContextCompat.getDrawable(this, R.drawable.ic_help))
                .targetRadius(80),
            object : TapTargetView.Listener() {
                override fun onTargetClick(view: TapTargetView) {
                    super.onTargetClick(view)
                    openHelp()
                    viewbinding.viewClickGuide.gone()
                    viewbinding.viewGuide.gone()
                    prefs.putBoolean("PREF_RUN_FIRST_GUIDE", false)
                    prefs.putInt("PREF_VERSION_CODE", 291)
                }

                override fun onTargetDismissed(view: TapTargetView, userInitiated: Boolean) {
                    super.onTargetDismissed(view, userInitiated)
                }
            }
        )
    }

    fun openPremium() = showSyncDialogFor(PaywallSource.PREMIUM_ICON, FromScreen.HOME_SCREEN)

    /**
     * recreate runs onDestroy and then onCreated again on a new instance, so the launch checks run
     * again.
     */
    fun reload() = recreate()

    fun showManageSubscription(sku: String?) = openSubscriptions(sku)

    /**
     * The current guideMode travels as IS_GUIDE, so help opened from the theme tab receives 1.
     */
    private fun openHelp() {
        val intent = Intent(this, QnAActivity::class.java).apply {
            putExtra("IS_GUIDE", guideMode)
        }
        startActivity(intent)
    }

    /**
     * Each call builds a new ScanDialog, with no tag lookup first; its callback opens a warning
     * dialog under the same tag, whose action rechecks the scan result.
     */
    private fun showScanDialog() {
        val dialog = ScanDialog()
        dialog.setCallBack {
            WarningChangeFolderDialog(settingsStore) {
                handleScanNewGame()
            }
                .showNow(
                    supportFragmentManager,
                    ScanDialog::class.java.simpleName
                )
        }
        supportFragmentManager.beginTransaction().commitNow()
        dialog.showNow(
            supportFragmentManager,
            ScanDialog::class.java.simpleName
        )
        supportFragmentManager.beginTransaction().commitNow()
    }

    /**
     * Only an EditText holding focus loses it and hides the keyboard; any other focused view is
     * left alone.
     */
    fun hideKeyboardIfFocused() {
        val currentFocus = currentFocus
        if (currentFocus is EditText) {
            currentFocus.clearFocus()
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }

    /**
     * Works for any view, using that view's window token to hide the keyboard.
     */
    fun hideKeyBoard(editText: View) {
        editText.clearFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(editText.windowToken, 0)
    }

    /**
     * Captures the root view's bitmap as the dialog's blur background, then shows the shared
     * dialog unless one is already shown; source.name becomes the screen name.
     */
    private fun showRemoveAdsDialog(source: PaywallSource) {
        viewbinding.root.captureViewBitmap(window) { bitmap ->
            // Pending shows and dismissals run first, so the lookup tells whether it is shown now.
            supportFragmentManager.executePendingTransactions()
            if (supportFragmentManager.findFragmentByTag(
                    RemoveAdsDialog::class.java.simpleName
                ) != null
            ) {
                return@captureViewBitmap
            }
            removeAdsDialog.blurBitmap = bitmap
            removeAdsDialog.onSkuSelected = SkuSelectionHandler(this)
            removeAdsDialog.setOnSkuSelected { removeAdsDialog.dismiss() }
            removeAdsDialog.onDismissCallback = { removeAdsDialog.dismiss() }
            removeAdsDialog.screenName = source.name
            removeAdsDialog.showNow(
                supportFragmentManager,
                RemoveAdsDialog::class.java.simpleName
            )
            supportFragmentManager.beginTransaction().commitNow()
        }
    }
}
