/*
 * Sets up the process at start and supplies BaseApplication with this app's remote-config
 * defaults, billing keys, product IDs and store JSON. onCreate runs in order: Firebase, Freshchat,
 * Koin, the base class, a one-off cache cleanup job, logging and Rx error handling, ad SDKs, and
 * then observers. A process lifecycle observer calls showInterstitialIfEligible on each return to
 * the foreground. That check reads the current activity, which the activity callbacks keep, and
 * two companion flags that other screens set. Each network state emitted while the app is in the
 * foreground is passed to NetworkStateCollector.
 */
package com.game.boy

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.flowWithLifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.solvaza.library.objects.MyPair
import co.solvaza.library.objects.StoreConfigItem
import co.solvaza.library.views.zennoTo.CommonZennoToActivity
import com.facebook.ads.AudienceNetworkAds
import com.freshchat.consumer.sdk.Freshchat
import com.freshchat.consumer.sdk.FreshchatConfig
import com.game.boy.mobile.feature.game.GameActivity
import com.game.boy.mobile.feature.gamemenu.GameMenuActivity
import com.game.boy.mobile.feature.lock_premium_case_2.LockBannerActivity
import com.game.boy.mobile.feature.ob.ob1.OnBoardActivity
import com.game.boy.mobile.pre_launch.PreLaunchActivity
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.material.color.DynamicColors
import com.google.firebase.FirebaseApp
import gba.game.emulator.metaverse.R
import app.tracking.RawJsonMap
import app.tracking.BillingViewModel
import core.ConfigRepository
import app.tracking.SettingsRepository
import app.common.SdkSignature
import app.base.BaseApplication
import app.remoteconfig.ExperimentConfig
import app.ads.ChatSessionState
import app.ads.isProUser
import app.di.coreModule
import app.di.featureModule
import app.di.DiModule.Definitions.Module as networkModule
import app.utils.NetworkUtils
import app.utils.launchOnLifecycle
import unnamed.FeatureFlags
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import rxdogtag2.RxDogTag
import io.reactivex.rxjava3.exceptions.UndeliverableException
import androidx.multidex.MultiDex
import org.koin.androidx.workmanager.koin.workManagerFactory
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.game.boy.shared.storage.CacheCleanerWork
import timber.log.Timber
import java.util.ArrayList

class App : BaseApplication(), LifecycleObserver {

    override fun getConfigRepository(): ConfigRepository {
        return remoteConfig
    }

    override fun getAdjustIds(): SdkSignature {
        return SdkSignature(1L, 0L, 0L, 0L, 0L)
    }

    /**
     * ExperimentConfig.run lets each entry be named without a prefix. storeConfig and
     * itemStoreConfig are read through .second elsewhere in this class, so these entries are pairs
     * whose second part holds the value.
     */
    override fun getRemoteConfigDefaults() = ExperimentConfig.run {
        listOf(
            itemStoreConfig, storeConfig, dsAtLaunchVersion, dsObVersion, obVersion, limitRecentGame,
            timeToFreePlay, timeToBanner, lockPremiumStyle, isFreeCountry, splashInterAdsPosition,
            popupRatingCondition, limitSkuRemoveAds, isLifetimeOnly, isRemoveAdsEnabled, isShowAds,
            isTesting, isAwsEnabled, isShowPurchases, isShowSystemFcm, isShowRateUs, adsUnitIds
        )
    }

    override fun shouldShowSystemFcm(): Boolean {
        return FeatureFlags.showSystemFcm()
    }

    override fun shouldShowRateUs(): Boolean {
        return FeatureFlags.showRateUs()
    }

    /**
     * Koin resolves this on first access, not at construction, so nothing may read it before
     * initKoin runs in onCreate; storeRepository and remoteConfig follow the same rule.
     */
    val adsManager: SettingsRepository by inject()

    override fun adsConsentManager(): SettingsRepository = adsManager

    /**
     * Written by the callbacks in registerActivityTracker and read by showInterstitialIfEligible
     * and isOnExcludedScreen; it is null before the first activity is created and after that
     * activity is destroyed.
     */
    private var currentActivity: Activity? = null

    val storeRepository: BillingViewModel by inject()

    override fun billingManager(): BillingViewModel {
        return storeRepository
    }

    override fun getStoreConfigJson(): String {
        // The remote value wins whenever its string form is not empty; otherwise the fallback
        // gives two entries, a direct ZennoTo screen and a store screen, that each list the same
        // three product IDs.
        return ExperimentConfig.storeConfig.second.toString().ifEmpty {
            """
            [
              {
                "name": "ZennoTo1",
                "trackingName": "ZennoToVC",
                "items": [
                  "gba.game.emulator.metaverse.weekly1",
                  "gba.game.emulator.metaverse.monthly1",
                  "gba.game.emulator.metaverse.lifetime1"
                ],
                "type": "direct",
                "enabled": true
              },
              {
                "name": "Store",
                "trackingName": "StoreVC",
                "items": [
                  "gba.game.emulator.metaverse.weekly1",
                  "gba.game.emulator.metaverse.monthly1",
                  "gba.game.emulator.metaverse.lifetime1"
                ],
                "type": "store",
                "enabled": true
              }
            ]
        """.trimIndent()
        }
    }

    /**
     * These IDs are separate from the ones in the store JSON, so a remote store config does not
     * change this list.
     */
    override fun getDefaultProducts(): ArrayList<String> {
        return arrayListOf(
            "gba.game.emulator.metaverse.sync1",
            "gba.game.emulator.metaverse.removeads",
            "gba.game.emulator.metaverse.lifetime4",
        )
    }

    override fun getIapJson(): String {
        // Same fallback rule as getStoreConfigJson: an empty remote value yields three items, two
        // of type subs and one of type inapp, with only the weekly one promoted.
        return ExperimentConfig.itemStoreConfig.second.toString().ifEmpty {
            """
            [
              {
                "item": "gba.game.emulator.metaverse.weekly1",
                "title": "Weekly",
                "format": "3 Days Free Trial and then %@",
                "type": "subs",
                "isPromoted": true
              },
              {
                "item": "gba.game.emulator.metaverse.monthly1",
                "title": "Monthly",
                "format": "Auto-renewing subscription \n charged monthly",
                "type": "subs",
                "isPromoted": false
              },
              {
                "item": "gba.game.emulator.metaverse.lifetime1",
                "title": "Lifetime",
                "format": "One-time Payment",
                "type": "inapp",
                "isPromoted": false
              }
            ]
        """.trimIndent()
        }
    }

    override fun getDefaultResId(): Int? {
        return R.xml.remote_config_defaults
    }

    override fun getEnvironment(): String {
       return "production"
    }

    override fun getStoreVersion(): Int {
        return 3
    }

    /** The raw resource of the purchase-verification key (verifyPurchaseV2): 0, as the app holds none. */
    override fun getFlavorCode(): Int {
        return 0
    }

    override fun getBillingKey(): String {
        // The pieces are joined into one constant string at compile time.
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgthCc4ts0Kd+YfXYqTpT" +
                "XNGY8Z1OdXjTGPpT90A5T9tOavWNA9Wbrrc69ih1tZSA3Lv3H9oMTfIA40gcISlq" +
                "4tVPywqzcjuhQ7KPNRJfL86hYwbUAYZ3hKb0SdqnKevaOWD1E4S/dvVfL2UYwlus" +
                "YKV/JO6CgfB3S5rxJnUJ4qrDOZMewMBfmJIIsYR/1PK7mgbgBtvJGxH1m8oHbpYS" +
                "UaH68POdRKoe3oXO5oKo7hX0hUIi/rgden3s5BoLSuvC149wrFgAiAIYj747ZDHs" +
                "v8euxq0J8oWg2gIb3VuRI4QVlxSNZE9ePusIou2xcBh2iffrQqxPSEvNzRVZJCbx" +
                "AQIDAQAB"
    }

    override fun onCreate() {
        FirebaseApp.initializeApp(this)
        initFreshchat()
        // Koin is started before super.onCreate(), so any injected property (remoteConfig,
        // adsManager, storeRepository) that the base class reaches through these overrides can
        // already resolve.
        initKoin()
        super.onCreate()
        // The cache is trimmed to its limit once as the app starts (Koin's factory builds the worker).
        WorkManager.getInstance(this).enqueueUniqueWork(
            CacheCleanerWork::class.java.simpleName, ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(CacheCleanerWork::class.java)
        )

        DynamicColors.applyToActivitiesIfAvailable(this)
        initLogging()
        initRxAndTelemetry()

        // Initialize the Audience Network SDK
        AudienceNetworkAds.initialize(this)

        // ProcessLifecycleOwner reports the app as a whole, so ON_RESUME fires when the process
        // returns to the foreground, not on every activity switch.
        val lifecycleOwner = ProcessLifecycleOwner.get()
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)

        registerActivityTracker()
        // flowWithLifecycle collects only while the process is at least STARTED and restarts the
        // upstream when the process returns to the foreground, so each Boolean goes to
        // NetworkStateCollector only while the app is visible.
        lifecycleOwner.launchOnLifecycle(Lifecycle.State.CREATED) {
            NetworkUtils.getNetworkFlow(this@App)
                .flowWithLifecycle(ProcessLifecycleOwner.get().lifecycle)
                .collect(NetworkStateCollector(this@App))
        }

    }

    val remoteConfig: ConfigRepository by inject()

    override fun getAnalyticsKey(): String {
        return getString(
            R.string.adjust_token
        )
    }

    override fun getPreferenceStore(): RawJsonMap {
        return RawJsonMap(R.raw.event_adjust)
    }

    override fun getAdjustConfigRes(): Int {
        return R.raw.meta_adjust
    }

    override fun onRemoteConfigLoaded(reset: Boolean, refresh: Boolean, firstLaunch: Boolean) {
        // Every entry's items are flattened into one list with no de-duplication; the fallback
        // JSON, for example, would give six IDs, each of the three appearing twice. The remote
        // value is read directly here, not through getStoreConfigJson.
        storeRepository.updateProductIds(ArrayList(StoreConfigItem.parseList(ExperimentConfig.storeConfig.second.toString()).flatMap {
            it.items
        }))
        // This runs on every config load, each time setting the same request configuration.
        configureTestDevices()
    }

    /**
     * Configures the test devices for the app.
     */
    fun configureTestDevices() {
        // Ad requests from devices whose IDs are in this list receive test ads instead of live
        // ones.
        val testDeviceIds = listOf(
            "6E50D111DF42B6F5AAFB5CA9971DF4EF",
            "1AF0F9DA5C25550BA3461E8587D2B533",
            "B7DF955F8D7B23641F2210DA8616674D",
            "E045024A925D9117AEDE877C1DBA8DB8",
        )
        val configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
        // This replaces the process-wide request configuration for every later ad request.
        MobileAds.setRequestConfiguration(configuration)
    }

    fun initKoin() {
        // startKoin may run only once per process; a second call throws because a Koin application
        // is already started.
        startKoin {
            androidContext(applicationContext)
            // This lets Koin build workers with injected dependencies; WorkManager.getInstance in
            // onCreate runs after it.
            workManagerFactory()
            modules(coreModule, networkModule, featureModule)
        }
    }

    fun initLogging() {
        // Each plant adds another tree, so calling this twice would print every log line twice.
        Timber.plant(Timber.DebugTree())
    }

    fun initRxAndTelemetry() {
        // Initialize RxDogTag
        RxDogTag.install()

        // Undeliverable exceptions are only printed. Every other exception goes to the current
        // thread's uncaught handler; if no handler is set, it is dropped silently.
        RxJavaPlugins.setErrorHandler {
            when (it) {
                is UndeliverableException -> it.printStackTrace()
                else -> Thread.currentThread().also { thread ->
                    thread.uncaughtExceptionHandler?.uncaughtException(thread, it)
                }
            }
        }
    }

    override fun attachBaseContext(base: Context?) {
        // The base context must be attached before MultiDex.install, which reads the app's files
        // through this context.
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    /**
     * Pins the font scale to 1 regardless of the system setting: with a system scale of 1.3, the
     * shared configuration is reset to 1 on this call. The configuration is updated only when the
     * scale differs, so later calls return at once.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        val configuration = resources.configuration
        val displayMetrics = resources.displayMetrics
        if (configuration.fontScale != 1f) {
            configuration.fontScale = 1f
            resources.updateConfiguration(configuration, displayMetrics)
        }
        return resources
    }

    fun initFreshchat() {
        // The receiver is registered with LocalBroadcastManager, so only broadcasts sent within
        // this process reach it; FreshchatEventReceiver acts only on the Freshchat action.
        val filter = IntentFilter()
        filter.addAction("com.freshchat.consumer.sdk.FreshchatEvents")
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        LocalBroadcastManager.getInstance(applicationContext)
            .registerReceiver(freshchatReceiver, filter)

        val freshChatConfig =
            FreshchatConfig(getString(R.string.freshchat_app_id), getString(R.string.freshchat_api_key))
        freshChatConfig.run { domain = getString(R.string.freshchat_domain) }

        // The app ID, API key and domain all come from string resources; if getInstance returns
        // null, init is skipped.
        Freshchat.getInstance(applicationContext)?.init(freshChatConfig)
    }

    /**
     * Both created and resumed overwrite currentActivity, so it tracks the activity most recently
     * brought to the front.
     */
    fun registerActivityTracker() {
        // A destroyed activity that is still currentActivity is cleared, so no finished screen
        // is kept.
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                currentActivity = activity
            }

            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivityDestroyed(activity: Activity) {
                if (currentActivity === activity) currentActivity = null
            }
        })
    }

    /**
     * The order matters: pro users return before the skip flag is read, so for them a set flag
     * stays set. For others a set flag is consumed; after setOpeningExternalActivity(true), the
     * next resume shows no ad and clears the flag, and the resume after that goes on to the
     * remaining checks.
     */
    fun showInterstitialIfEligible() {
        if (storeRepository.isProUser()) return
        // A set skip flag suppresses exactly one ad and is then cleared
        if (skipAdCheck) {
            skipAdCheck = false
            return
        }
        // Unlike the skip flag, this stays set until setAdsSuppressed(false) or
        // setAdShowing(false) clears it.
        if (adsSuppressed) return
        if (isOnExcludedScreen()) return
        // With no tracked activity, no ad is shown.
        val activity = currentActivity
        if (activity != null) {
            adsManager.showAd(activity, {}, {}, {})
        }
    }

    /**
     * The star projection matches CommonZennoToActivity with any type argument; a null current
     * activity is not excluded.
     */
    fun isOnExcludedScreen(): Boolean {
        val activity = currentActivity
        return when (activity) {
            is CommonZennoToActivity<*>, is OnBoardActivity, is PreLaunchActivity,
            is GameActivity, is GameMenuActivity,
            is LockBannerActivity -> true

            else -> false
        }
    }

    /**
     * Android calls onTerminate only in emulated environments, never on production devices, so
     * this cleanup does not run on real devices.
     */
    override fun onTerminate() {
        super.onTerminate()
        LocalBroadcastManager.getInstance(applicationContext)
            .unregisterReceiver(freshchatReceiver)
        ChatSessionState.enabled = false
    }

    /**
     * Property initializers run when App is constructed, so this receiver and the observer below
     * exist before onCreate uses them.
     */
    private val freshchatReceiver = FreshchatEventReceiver()
    /**
     * Only ON_RESUME is handled; every other process event is ignored.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                showInterstitialIfEligible()
            }

            else -> {}
        }
    }

    companion object {
        /**
         * These flags are static, so they live for the whole process and are shared by every
         * caller of the setters.
         */
        private var skipAdCheck = false

        fun setSkipAdCheck(skip: Boolean) {
            skipAdCheck = skip
        }

        private var adsSuppressed = false

        fun setAdsSuppressed(suppressed: Boolean) {
            adsSuppressed = suppressed
        }

        /**
         * An interstitial on screen suppresses the return-to-foreground ad until it closes.
         */
        fun setAdShowing(showing: Boolean) = setAdsSuppressed(showing)

        /**
         * Leaving for another app's screen (a file picker) sends the process to the background;
         * the ad on its return is skipped.
         */
        fun setOpeningExternalActivity(opening: Boolean) = setSkipAdCheck(opening)

        /**
         * The result is typed as BaseApplication, so callers must cast it to reach App members.
         */
        fun getApp(): BaseApplication {
            return BaseApplication.getInstance()
        }

    }
}
