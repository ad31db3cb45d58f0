/*
 * Connects the activity lifecycle to billing warnings, update prompts and security popups, and
 * turns fetched remote config into billing and tracking settings. The lifecycle callbacks count
 * live activities: the first creation runs session setup and the last destruction releases
 * billing. Each started CommonBaseActivity observes billing status, verification results and popup
 * events, and turns failures into silent notifications or dialogs. reloadRemoteConfig fetches
 * Firebase Remote Config with the subclass defaults plus fixed keys, then configures billing,
 * tracking and Adjust before it calls onRemoteConfigLoaded. onCreate registers the callbacks and
 * sets the static instance before super.onCreate runs.
 */
package app.base

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import androidx.annotation.CallSuper
import androidx.core.app.NotificationCompat
import androidx.core.view.isVisible
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import co.solvaza.library.managers.PermissionRequest
import co.solvaza.library.objects.ForceUpdateModel
import co.solvaza.library.objects.IAPItem
import co.solvaza.library.objects.MyPair
import co.solvaza.library.objects.StoreConfigItem
import co.solvaza.library.security.NotificationReceiver
import co.solvaza.library.views.base.CommonBaseActivity
import com.adjust.sdk.Adjust
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.gson.Gson
import core.ConfigRepository
import com.google.gson.reflect.TypeToken
import gba.game.emulator.metaverse.R
import app.config.nextNotificationId
import app.startup.StartupHelper
import app.reload.firstSetup
import app.reload.isFirebaseAvailable
import app.reload.reloadJob
import app.reload.openUrlOrPlayStore
import app.reload.getPackageInfoOrNull
import app.reload.unsafeCast
import app.reload.log2
import app.reload.isForceUpdateRequired
import app.reload.AppUpdateHelper
import app.tracking.AdjustEventTrackingManager
import app.tracking.AnalyticsConfig
import app.tracking.BillingViewModel
import app.tracking.ConfigLoadState
import app.tracking.CustomPopupConfig
import app.tracking.Analytics
import app.tracking.BaseEventTrackingManager
import app.tracking.PreferenceStore
import app.tracking.RawJsonMap
import app.tracking.SettingsRepository
import app.common.SdkSignature
import app.tracking.RemoteConfigKeys
import app.tracking.RemoteConfigManager
import app.tracking.logEvent
import app.billing2.BillingTask
import app.billing2.DeviceTypeEvent
import app.billing2.RemoteConfigLoadedEvent
import app.billing2.VulcanFirstOpen
import app.billing2.LoadStatus
import app.billing2.VulcanByMod
import app.billing2.NavigationConfig
import app.billing2.PurchaseFlowState
import app.billing2.VerifyResult
import app.billing2.VerifyStatus
import app.billing2.RemoteConfigDefaults
import app.security.SecurityAction
import app.security.SignatureUpdateHandler
import app.security.SecurityMessage
import app.billing.DeviceIdUploader
import app.billing.DeviceIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.HashMap
import kotlin.system.exitProcess

/**
 * Subclasses must supply the flavor code, billing key, store and IAP JSON, remote config defaults
 * and the billing view model; every other hook has a default that can be overridden.
 */
abstract class BaseApplication : Application() {
    /**
     * Called when activityCount goes from 0 to 1, so once per run of activities. On Android 13 and
     * later it also posts a request for the notification permission, and the empty callback
     * ignores the result.
     */
    open fun onFirstActivityCreated(activity: Activity) {
        // Each session of activities gets a new MediatorLiveData. Callers holding an older one
        // from reloadStateLiveData() receive no further events.
        billingEvents = MediatorLiveData()
        // appUpdateManager is lateinit, so it must be set here before showUpdatePopup takes its
        // in-app update path; onActivityStarted follows onActivityCreated, so the first started
        // activity finds it set.
        appUpdateManager = AppUpdateManagerFactory.create(this)
        firstSetup(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Analytics.post(
                PermissionRequest(
                    listOf(Manifest.permission.POST_NOTIFICATIONS)
                ) {

                }
            )
        }
    }

    /**
     * Called when the last activity is destroyed. It releases billing, swaps in a fresh event
     * holder and cancels reloadJob if one exists; an exception is printed rather than thrown, so
     * the destroy callback still completes.
     */
    open fun onAllActivitiesDestroyed(activity: Activity) {
        try {
            billingManager().release()
            billingEvents = MediatorLiveData()
            reloadJob?.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Passed together with getBillingKey() to the billing connect call in restartBillingManager.
     */
    abstract fun getFlavorCode(): Int
    /** The version of the app's store setup (App names 3); not the verification key, getFlavorCode. */
    open fun getStoreVersion(): Int = 0
    /**
     * Used both to connect billing and to build the SignatureUpdateHandler after a successful
     * config fetch.
     */
    abstract fun getBillingKey(): String
    /**
     * Parsed by StoreConfigItem.parseList in loadBillingConfig; its items become part of the
     * product list.
     */
    abstract fun getStoreConfigJson(): String
    abstract fun getIapJson(): String
    abstract fun getPreferenceStore(): RawJsonMap?

    // Keys: 0 = connect warning, 1 = purchase load warning, 2 = product load warning already shown
    private var activityFlags = HashMap<Int, Boolean>()
    /**
     * Goes up in onActivityCreated and down in onActivityDestroyed. Example: open A (1, first
     * hook), open B (2), close B (1), close A (0, teardown hook).
     */
    private var activityCount = 0
    /**
     * The dialog that is open now, or null. It is cleared on cancel, on dismiss and on each
     * activity creation, so a new activity is never blocked by an older activity's dialog.
     */
    private var dialog: Dialog? = null
    /**
     * Set only for optional updates. An optional prompt appears once per process, while a required
     * prompt is checked again on every activity start.
     */
    private var forceUpdateShown = false
    private val lifecycleCallbacks: ActivityLifecycleCallbacks =
        object : ActivityLifecycleCallbacks {
            // Runs before onActivityStarted for the same activity, so session setup is done before
            // any observers attach.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activityCount++
                if (activityCount == 1) {
                    Log.d(
                        BaseApplication::class.java.name,
                        "onActivityCreated: first acitvity"
                    )
                    onFirstActivityCreated(activity)
                }
                // Drops the reference to any dialog owned by an earlier activity, so showDialog's
                // ignoreIfShowing check does not skip the new one.
                dialog = null
            }

            override fun onActivityStarted(activity: Activity) {
                // Only CommonBaseActivity instances get observers; they are bound to the
                // activity's lifecycle and stop when it is destroyed.
                if (activity is CommonBaseActivity<*>) {
                    // Checks run in order connect, purchase, product. After a warning is shown,
                    // return@observe skips the later checks for that emission. Example: a first
                    // emission with both connect and product failures shows only the connect
                    // warning, and the product warning waits for a later emission.
                    billingManager().purchaseStatus().observe(activity) { stage ->
                        if (stage.connectStage() == LoadStatus.CONNECT_FAIL || stage.connectStage() == LoadStatus.STOP_CONNECT) {
                            // activityFlags is never cleared in this class, so each of the three
                            // warnings appears at most once while the process lives.
                            val flag = activityFlags[0]
                            if (flag != true) {
                                showNotificationWarning(
                                    activity, content = getString(R.string.string_payment_connect_failed),
                                    type = BillingTask.CONNECT
                                )
                                activityFlags[0] = true
                                return@observe
                            }
                        }
                        if (stage.purchaseStage() == LoadStatus.LOAD_PURCHASE_FAIL) {
                            val flag = activityFlags[1]
                            if (flag != true) {
                                showNotificationWarning(
                                    activity, content = getString(R.string.string_load_payment_fail),
                                    type = BillingTask.PURCHASE
                                )
                                activityFlags[1] = true
                                return@observe
                            }
                        }
                        if (stage.productStage() == LoadStatus.LOAD_PRODUCT_FAIL) {
                            val flag = activityFlags[2]
                            if (flag != true) {
                                showNotificationWarning(
                                    activity, content = getString(R.string.string_load_product_fail),
                                    type = BillingTask.PRODUCT
                                )
                                activityFlags[2] = true
                            }
                        }
                    }
                    // An empty result text means there is nothing to report.
                    billingManager().verifyResults().observe(activity) { verifyResult ->
                        if (verifyResult.result().isEmpty()) {
                            return@observe
                        }
                        when (verifyResult.verifyStatus()) {
                            // The result text goes in as the notification body here. In
                            // VERIFY_FAIL below it goes in as the title, with the default "payment
                            // failed" body.
                            VerifyStatus.VERIFY_SKIP_RETRY -> {
                                showNotificationWarning(
                                    activity, content = verifyResult.result(),
                                    type = BillingTask.VERIFY
                                )
                                // Resets to an empty result so the warning is not shown again:
                                // LiveData hands its latest value to every new observer, and that
                                // value would then hit the isEmpty guard above.
                                billingManager().verifyResults().value = VerifyResult()
                            }
                            VerifyStatus.VERIFY_FAIL -> {
                                showNotificationWarning(
                                    activity, title = verifyResult.result(),
                                    type = BillingTask.VERIFY_FAIL
                                )
                                billingManager().verifyResults().value = VerifyResult()
                            }
                            else -> {}
                        }
                    }
                }
                if (activity is CommonBaseActivity<*>) {
                    // Reads the installed version code to compare against the remote force-update
                    // model; the return value of showUpdatePopup is not used here.
                    val pInfo = packageManager.getPackageInfo(packageName, 0)
                    val versionCode = pInfo.versionCode
                    showUpdatePopup(activity, versionCode)
                    // Security popups are handled only while a CommonBaseActivity is at least
                    // started, because LiveData delivers only to active owners.
                    popupEvents.observe(activity) { event: SecurityMessage ->
                        handlePopupEvent(activity, event)
                    }
                }
            }

            override fun onActivityResumed(activity: Activity) {
                // Adjust's session tracking relies on these per-activity resume and pause calls.
                Adjust.onResume()
            }

            override fun onActivityPaused(activity: Activity) {
                Adjust.onPause()
            }

            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                activityCount--
                if (activityCount == 0) {
                    Log.d(
                        BaseApplication::class.java.name,
                        "onActivityDestroyed: all activity destroyed"
                    )
                    onAllActivitiesDestroyed(activity)
                }
            }
        }

    /**
     * Called from onCreate so that the very first activity is counted.
     */
    fun registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    open fun getEnvironment(): String {
        return "production"
    }

    open fun isTestMode(): Boolean {
        return false
    }

    /** Whether this build is debuggable (android:debuggable); the trackers log events only then. */
    fun isDebugMode(): Boolean = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /** True reports the app version to analytics as "0" rather than the installed versionName. */
    open fun useDefaultVersionName(): Boolean {
        return false
    }

    /** The AppsFlyer dev key the first activity's setup starts AppsFlyer with; none by default. */
    open fun pendingSetupValue(): String? {
        return null
    }

    open fun getAnalyticsConfig(): AnalyticsConfig? {
        return null
    }

    open fun getApiKey(): String? {
        return null
    }

    /**
     * Reads the force-update remote value as a string and falls back to RemoteConfigDefaults when
     * it is empty, so ForceUpdateModel.parse always gets some JSON.
     */
    fun getForceUpdateInfo(): ForceUpdateModel {
        val jsonString = RemoteConfigKeys.getForceUpdate().second.toString().ifEmpty { RemoteConfigDefaults }
        return ForceUpdateModel.parse(jsonString)
    }

    abstract fun onRemoteConfigLoaded(enableAds: Boolean, enablePremium: Boolean, success: Boolean)

    private var billingEvents = MediatorLiveData<PurchaseFlowState>()

    fun reloadStateLiveData(): MediatorLiveData<PurchaseFlowState> {
        return billingEvents
    }

    /**
     * Starts false and is only exposed through setupTimeoutLiveData; this class never changes it.
     */
    private val loading = MutableLiveData(false)

    fun setupTimeoutLiveData(): MutableLiveData<Boolean> {
        return loading
    }
    /**
     * Starts at ConfigLoadState.START; purchaseStatusLiveData returns this same object.
     */
    val appState = MutableLiveData(ConfigLoadState.START)

    fun purchaseStatusLiveData(): MutableLiveData<ConfigLoadState> {
        return appState
    }
    /**
     * Filled by callers through getPopupEvents and observed by every started CommonBaseActivity,
     * which passes each message to handlePopupEvent.
     */
    private val popupEvents = MutableLiveData<SecurityMessage>()

    fun getPopupEvents(): MutableLiveData<SecurityMessage> {
        return popupEvents
    }

    /**
     * All three actions first log the same tracking event with the installed versionName, or "" if
     * package info is missing. The security popup shows the event's own title and text, the plain
     * popup shows the default warning and update text, and the crash action ends the process with
     * exit code 0.
     */
    private fun handlePopupEvent(activity: Activity, event: SecurityMessage) {
        when (event.type) {
            SecurityAction.CHECK_EVENT_POPUP_SECURITY -> {
                BaseEventTrackingManager.getInstance()?.logEvent(
                    VulcanByMod(
                        getPackageInfoOrNull()?.versionName ?: ""
                    )
                )
                // The second argument true makes the dialog impossible to dismiss by back or
                // outside touch, and hides its negative button; ignoreIfShowing false always
                // replaces the stored dialog.
                showDialog(
                    activity,
                    true,
                    {},
                    false,
                    R.style.Theme_Purchase,
                    event.title,
                    event.content
                )
            }

            SecurityAction.CHECK_EVENT_POPUP -> {
                BaseEventTrackingManager.getInstance()?.logEvent(
                    VulcanByMod(
                        getPackageInfoOrNull()?.versionName ?: ""
                    )
                )
                showDialog(
                    activity,
                    true, {}, false, R.style.Theme_Purchase
                )
            }

            SecurityAction.CHECK_EVENT_CRASH -> {
                BaseEventTrackingManager.getInstance()?.logEvent(
                    VulcanByMod(
                        getPackageInfoOrNull()?.versionName ?: ""
                    )
                )
                exitProcess(0)
            }

            else -> {}
        }
    }
    /**
     * PreferenceStore is built on first access of prefsHelper, not during onCreate.
     */
    private val serviceLazy: Lazy<PreferenceStore> = lazy { PreferenceStore(this) }
    val prefsHelper: PreferenceStore
        get() = serviceLazy.value
    abstract fun billingManager(): BillingViewModel

    /** The billing view model, for callers that read it as a property. */
    val billingManager: BillingViewModel
        get() = billingManager()

    /** The Adjust app secret; null sends events unsigned. */
    open fun getAdjustIds(): SdkSignature? {
        return null
    }

    /** The ads manager that asks for ad consent, if the app has one. */
    open fun adsConsentManager(): SettingsRepository? {
        return null
    }
    /**
     * These pairs come first in the fetch list; reloadRemoteConfig appends the fixed keys after
     * them.
     */
    abstract fun getRemoteConfigDefaults(): List<MyPair<String, Any>>

    abstract fun getDefaultResId(): Int?

    open fun getBillingVersion(): String {
        return ""
    }

    open fun getDefaultProducts(): ArrayList<String> {
        return arrayListOf()
    }

    open fun getAnalyticsKey(): String? {
        return null
    }

    open fun getCustomPopupConfig(): CustomPopupConfig? {
        return null
    }

    open fun getNavigationConfig(): NavigationConfig? {
        return null
    }

    /**
     * Small icon for the billing warning notifications from showNotificationWarning.
     */
    open fun getNotificationIcon(): Int {
        return com.applovin.sdk.R.drawable.applovin_ic_warning
    }

    open fun getRetryCount(): Int {
        return 4
    }

    open fun getTimeoutSeconds(): Int {
        return 10
    }

    open fun getPollIntervalSeconds(): Int {
        return 10
    }

    open fun getConfigRepository(): ConfigRepository? {
        return null
    }

    open fun shouldShowSystemFcm(): Boolean {
        return false
    }

    open fun shouldShowRateUs(): Boolean {
        return false
    }

    open fun getAdjustConfigRes(): Int {
        return 0
    }

    /**
     * Fetches remote config, then always reloads billing settings, calls onRemoteConfigLoaded,
     * posts RemoteConfigLoadedEvent, sets the Crashlytics user and loads Adjust params. Extra
     * tracking setup runs only when success is true. The optional callback runs last, with the
     * same success flag.
     */
    fun reloadRemoteConfig(forceFetch: Boolean = true, callback: ((Boolean) -> Unit)? = null) {
        // Bails out only when Firebase is unavailable and no FirebaseApp exists; the callback gets
        // false before onRemoteConfigLoaded(false, false, false).
        if (!isFirebaseAvailable(this) && FirebaseApp.getApps(this).isEmpty()) {
            callback?.invoke(false)
            onRemoteConfigLoaded(false, false, false)
            return
        }
        RemoteConfigManager.fetchRemoteConfig(
            Firebase.remoteConfig,
            getRemoteConfigDefaults().asSequence()
                .plus(RemoteConfigKeys.getUserSegmentName())
                .plus(RemoteConfigKeys.getForceUpdate())
                .plus(RemoteConfigKeys.verifyPurchaseApi)
                .plus(RemoteConfigKeys.getAdjustJson())
                .plus(RemoteConfigKeys.getIsTrackingAdvId())
                .plus(RemoteConfigKeys.getThreshold())
                .plus(RemoteConfigKeys.getIsTrackingOrderId())
                .plus(RemoteConfigKeys.getVerifyParam())
                .plus(RemoteConfigKeys.getListSubsExtra())
                .toList(),
            getDefaultResId(),
            forceFetch
        ) { enableAds, enablePremium, success ->
            "reloadRemoteConfig $success".log2()
            // Runs on failure too, so billing still gets the values the remote keys hold or their
            // defaults.
            loadBillingConfig()
            if (success) {
                // The verify parameter string is handed to SignatureUpdateHandler together with
                // the billing key.
                SignatureUpdateHandler(this, getBillingKey()).handleResponse(RemoteConfigKeys.getVerifyParam().second.toString())
                prefsHelper.setRemoteConfigFetched(true)
                BaseEventTrackingManager.getInstance()?.setUserSegmentName(RemoteConfigKeys.getUserSegmentName().second.unsafeCast())
                // The device type and first-open events are logged once, after the first
                // successful fetch; the LOG_FIRST_OPEN flag in prefsHelper makes later fetches
                // skip them.
                if (!prefsHelper.getValue("LOG_FIRST_OPEN", false)) {
                    "Logging first_open".log2()
                    logEvent(DeviceTypeEvent(resources.getBoolean(R.bool.is_tablet)))
                    logEvent(VulcanFirstOpen())
                    prefsHelper.putValue("LOG_FIRST_OPEN", true)
                }
                if (RemoteConfigKeys.getIsTrackingAdvId().second.unsafeCast<Boolean>()) {
                    // The advertising id is fetched asynchronously, and only a non-empty id is
                    // uploaded on the IO dispatcher; the empty error handler drops fetch failures.
                    DeviceIds.fetchAdvertisingIdAsync(this).subscribe({ deviceId: String ->
                        if (deviceId.isNotEmpty()) {
                            CoroutineScope(Dispatchers.IO).launch {
                                DeviceIdUploader.upload(getApiKey(), deviceId, this@BaseApplication)
                            }
                        }
                    }, {})
                }
                // Converting through Number accepts an integer or a decimal value, for example 2
                // becomes 2.0f and 0.5 becomes 0.5f.
                BaseEventTrackingManager.getInstance()
                    ?.revenueThreshold = RemoteConfigKeys.getThreshold().second.unsafeCast<Number>().toFloat()
            }
            onRemoteConfigLoaded(enableAds, enablePremium, success)
            Analytics.post(RemoteConfigLoadedEvent(success))
            // The Crashlytics user id is set only when an Android id is returned.
            val userId = DeviceIds.fetchAndroidId(this)
            if (userId != null) {
                FirebaseCrashlytics.getInstance().setUserId(userId)
            }
            // An empty Adjust JSON becomes "{}", so nothing is added. Malformed JSON is caught and
            // printed, so the callback below still runs. Example: {"k":"v"} adds the param k=v.
            try {
                val json: String = RemoteConfigKeys.getAdjustJson().second.unsafeCast()
                val map: HashMap<String, String> = Gson().fromJson(
                    json.ifEmpty { "{}" },
                    object : TypeToken<HashMap<String, String>>() {}.type
                )
                AdjustEventTrackingManager.putAllParams(map)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            callback?.invoke(success)
        }
    }

    /**
     * StartupHelper is attached here, which is before onCreate and before any activity exists.
     */
    override fun attachBaseContext(context: Context?) {
        super.attachBaseContext(context)
        StartupHelper.attach(this)
    }

    /**
     * Sets order tracking and subscriptions from remote config; the subscriptions fall back to
     * getDefaultProducts() when the remote list is empty. The products are the store config items
     * followed by the IAP items, with duplicates removed and the first occurrence kept. Example:
     * store [a, b] and IAP [b, c] give [a, b, c].
     */
    private fun loadBillingConfig() {
        billingManager().setOrderTracking(RemoteConfigKeys.getIsTrackingOrderId().second.unsafeCast())
        var listSubs = RemoteConfigKeys.JsonListParser.parseStringList(RemoteConfigKeys.getListSubsExtra().second.unsafeCast())
        val billingManager = billingManager()
        billingManager.setSubscriptions(
            isTestMode(),
            listSubs.takeIf { it.isNotEmpty() } ?: getDefaultProducts())
        val listStoreConfig = StoreConfigItem.parseList(getStoreConfigJson()).flatMap {
            it.items
        }
        billingManager.setProducts((listStoreConfig + IAPItem.parseList(getIapJson()).map {
            it.item
        }).distinct())
    }

    /**
     * Order matters: release the old connection, load subscriptions and products, then connect
     * with the billing key and flavor code, so the new connection sees the new config.
     */
    fun restartBillingManager() {
        println("BaseApplication restartBillingManager")
        billingManager().release()
        loadBillingConfig()
        billingManager().connect(getBillingKey(), getFlavorCode())
    }

    /** The first activity's setup (firstSetup) starts the billing client with the store config. */
    fun initServices() = restartBillingManager()

    /**
     * instance is set in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException. isAppInitialized is set by AppsFlyerListener.
     */
    companion object {
        @get:JvmName("instance")
        lateinit var instance: BaseApplication

        @JvmStatic
        fun getInstance(): BaseApplication = instance

        var isAppInitialized = false
    }

    private lateinit var appUpdateManager: AppUpdateManager

    /**
     * @return false when an update prompt was handled or was already shown, true otherwise
     */
    @Suppress("KotlinConstantConditions")
    fun showUpdatePopup(activity: Activity, versionCode: Int, popupCallback: (() -> Unit)? = null): Boolean {
        if (forceUpdateShown) return false
        val model = getForceUpdateInfo()
        val update = model.isForceUpdate && isForceUpdateRequired(model, versionCode)
        if (update) {
            if (!model.isRequire) {
                forceUpdateShown = true
            }
            if (model.isShowPopup) {
                showDialog(activity, model.isRequire, popupCallback, forceUpdateModel = model)
            } else {
                if (model.isRequire) {
                    AppUpdateHelper.checkImmediateUpdate(appUpdateManager, activity)
                } else {
                    AppUpdateHelper.checkFlexibleUpdate(appUpdateManager, activity)
                }
            }
            return false
        }
        return true
    }

    /**
     * cancelable works inverted: true blocks back and outside-touch dismissal and hides the
     * negative button. A non-null stored dialog skips showing only when ignoreIfShowing is true.
     */
    private fun showDialog(activity: Activity, cancelable: Boolean, onNegative: (() -> Unit)? = null, ignoreIfShowing: Boolean = false, themeResId: Int = R.style.dialog_style, title: String = activity.getString(R.string.string_warning), message: String = activity.getString(R.string.string_content_update), forceUpdateModel: ForceUpdateModel? = null) {
        if (ignoreIfShowing && dialog != null) return
        dialog = AlertDialog.Builder(activity, themeResId)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.force_update_positive_button, null)
            .setNegativeButton(R.string.force_update_negative_button) { dialogInterface, _ ->
                dialogInterface.dismiss()
                onNegative?.invoke()
            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .create()
        dialog?.apply {
            setCanceledOnTouchOutside(!cancelable)
            setCancelable(!cancelable)
            setOnShowListener {
                it as AlertDialog
                it.getButton(AlertDialog.BUTTON_NEGATIVE).isVisible = !cancelable
                val positiveBtn = it.getButton(AlertDialog.BUTTON_POSITIVE)
                // Any theme other than dialog_style gets a white positive button label.
                if (themeResId != R.style.dialog_style) {
                    positiveBtn?.setTextColor(Color.WHITE)
                }
                // This listener replaces the default one, so tapping the positive button opens the
                // model's URL, or an empty one when there is no model, and keeps the dialog open.
                positiveBtn.setOnClickListener {
                    val url = forceUpdateModel?.url.orEmpty()
                    activity.openUrlOrPlayStore(url)
                }
            }
            // Both listeners clear the stored dialog, so the ignoreIfShowing check sees no dialog
            // once this one closes.
            setOnCancelListener { dialog = null }
            setOnDismissListener { dialog = null }
            show()
        }
    }

    @CallSuper
    override fun onCreate() {
        registerLifecycleCallbacks()
        instance = this
        super.onCreate()
        try {
            // Application.getProcessName exists from API 28. From that level on, WebView refuses
            // to share one data directory across processes, so each non-main process gets its own
            // suffix.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val processName = getProcessName()
                if (packageName != processName) { //check if not primary process
                    WebView.setDataDirectorySuffix(processName)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts a silent notification whose tap, and action button if any, sends NotificationReceiver
     * the task name and the notification id.
     */
    fun showNotificationWarning(
        context: Context,
        title: String = context.getString(R.string.string_error),
        content: String = context.getString(R.string.string_payment_failed),
        type: BillingTask = BillingTask.VERIFY
    ) {
        val intent = Intent(context, NotificationReceiver::class.java)
        intent.putExtra("type", type.name)
        // The id the warning is posted under, which NotificationReceiver cancels.
        val warningId = nextNotificationId()
        intent.putExtra("notificationId", warningId)
        // Android 12 and later require an explicit mutability flag, hence FLAG_IMMUTABLE there.
        val flag =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_CANCEL_CURRENT
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flag)
        // This channel id must match the channel created below on Android 8 and later.
        val notify = NotificationCompat.Builder(context, "notification_waring")
            .setSmallIcon(getNotificationIcon())
            .setContentIntent(pendingIntent)
            .setContentTitle(title)
            .setContentText(content)
            .setAutoCancel(true)
            .setSilent(true)
        // VERIFY gets a retry action. PRODUCT, PURCHASE and CONNECT get a restart action.
        // VERIFY_FAIL and any other type get no button, only the tap intent.
        when (type) {
            BillingTask.VERIFY -> {
                notify.addAction(
                    com.applovin.sdk.R.drawable.applovin_ic_warning, context.getString(R.string.retry),
                    pendingIntent
                )
            }

            BillingTask.PRODUCT -> {
                notify.addAction(
                    com.applovin.sdk.R.drawable.applovin_ic_warning, context.getString(R.string.restart),
                    pendingIntent
                )
            }

            BillingTask.PURCHASE -> {
                notify.addAction(
                    com.applovin.sdk.R.drawable.applovin_ic_warning, context.getString(R.string.restart),
                    pendingIntent
                )
            }

            BillingTask.CONNECT -> {
                notify.addAction(
                    com.applovin.sdk.R.drawable.applovin_ic_warning, context.getString(R.string.restart),
                    pendingIntent
                )
            }

            else -> {}
        }
        notify.setStyle(NotificationCompat.BigTextStyle(notify).bigText(content))
        val notificationService: NotificationManager =
            context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created on every call. Creating a channel that already exists does not
        // change its sound or vibration, so the silent settings here apply only the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "notification_waring",
                "Channel human readable title",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                setSound(null, null)
                enableVibration(false)
            }
            notificationService.createNotificationChannel(notificationChannel)
        }
        // Posted under warningId, the same id placed in the intent extras.
        notificationService.notify(warningId, notify.build())
    }

    /**
     * Records whether the AppsFlyer start succeeded in the companion flag isAppInitialized.
     */
    private class AppsFlyerListener : AppsFlyerRequestListener {
        override fun onSuccess() {
            isAppInitialized = true
            Log.d(AppsFlyerListener::class.java.simpleName, "Integration success")
        }

        override fun onError(code: Int, message: String) {
            isAppInitialized = false
            Log.d(AppsFlyerListener::class.java.simpleName, "Integration onError $message")
        }
    }

    /**
     * Starts AppsFlyer with the given key and no conversion listener. A minimum of 0 seconds
     * between sessions lets every launch count as a session, and the start result goes to
     * AppsFlyerListener.
     */
    fun initAppsFlyer(appsFlyerKey: String) {
        AppsFlyerLib.getInstance().init(appsFlyerKey, null, this)
        AppsFlyerLib.getInstance().setMinTimeBetweenSessions(0)
        AppsFlyerLib.getInstance().start(this, appsFlyerKey, AppsFlyerListener())
    }
}
