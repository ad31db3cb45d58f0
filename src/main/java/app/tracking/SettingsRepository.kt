/*
 * Central ad manager built on the Google Mobile Ads SDK and the User Messaging Platform. It
 * gathers consent; loads interstitial, rewarded, app-open, banner and native ads; shows them; and
 * reports clicks, impressions, failures and paid events through logEvent and trackAdRevenue. A
 * typical run is requestConsentAndInit, then init, which records which full-screen formats to
 * preload and calls initPrivate. initPrivate resets the shared LoadStateHolder, starts the SDK
 * and, on the main thread, sets busy before calling each enabled loader; the three full-screen
 * loaders return false while busy is not true. Each format owns one field of that LiveData holder,
 * which serves both as a LOADING guard and as a status that showInterstitialAdWaitLoadAds waits
 * on. Failed full-screen loads retry with exponential backoff through per-format AtomicInteger
 * counters, and interstitial and app-open ads are dropped and reloaded once used.
 */
package app.tracking

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import co.solvaza.library.security.NotificationReceiver
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.mediation.MediationExtrasReceiver
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.functions.Consumer
import app.billing.DeviceIds
import app.billing2.AdBannerClick as AdBannerClickEvent
import app.billing2.AdBannerImpression as AdBannerImpressionEvent
import app.billing2.VulcanAdClick as AdClickEvent
import app.billing2.VulcanAdsFail as AdLoadFailEvent
import app.billing2.AdLoadState
import app.billing2.AdNativeClick as AdNativeClickEvent
import app.billing2.AdNativeImpression as AdNativeImpressionEvent
import app.billing2.AdsType
import app.billing2.LoadState
import app.billing2.LoadStateHolder
import app.billing2.RewardedAdEarnedMoneyEvent
import app.billing2.VulcanShowAdsResult as ShowAdsResultEvent
import app.billing2.AdInterstitialImpression as AdInterstitialImpressionEvent
import app.reload.formatDate
import app.reload.isConnectedOrReload
import app.reload.logDebug
import app.reload.logd
import app.reload.recordError
import app.reload.runOnMainThread
import app.reload.setCrashlyticsKey
import app.reload.shouldShowInterstitial
import app.reload.unsafeCast
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Random
import java.util.Stack
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * adsInterstitialAdThreshold gives, per event type, the call interval at which showInterstitialAd
 * forces a show. bannerIdHashMap maps trimmed page keys to banner unit ids.
 * interstitialTriggerTime feeds the time-based show check. maxRetry, countReturnLoadFail and
 * baseDelayMillis shape the retry schedule of the full-screen loaders, and
 * continueWhenCountIsMaxRetry decides whether that schedule restarts after maxRetry.
 * isShowToastWhenInit turns on the debug notifications from showTestNotification.
 */
@Suppress("unused")
class SettingsRepository(var context: Context, var adsInterstitialAdThreshold: Map<String, Int> = LinkedHashMap(), var isShowAds: Boolean, var isTesting: Boolean, var interstitialUnitId: String, var bannerId: String?, var rewardAdsId: String? = null, var openAppAdsId: String? = null, var isSingleInterAdMode: Boolean = true, var nativeAdsId: String? = null, private var rewardedInterstitialId: String? = null, private var bannerIdHashMap: HashMap<String, String> = hashMapOf(), private var interstitialTriggerTime: Pair<Long, List<String>>? = null, private var maxRetry: Int = 6, private var countReturnLoadFail: Int = 2, private var baseDelayMillis: Int = 1000, private var continueWhenCountIsMaxRetry: Boolean = true, private var isShowToastWhenInit: Boolean = false) : AdsConsentGate {

    /**
     * Unit ids used in place of the configured ones whenever isTesting is true.
     */
    companion object {
        private const val DEFAULT_INTER_ID = "ca-app-pub-3940256099942544/1033173712"
        private const val DEFAULT_Banner_ID = "ca-app-pub-3940256099942544/6300978111"
        private const val DEFAULT_REWARD_ID = "ca-app-pub-3940256099942544/5224354917"
        private const val DEFAULT_OPEN_APP_ID = "ca-app-pub-3940256099942544/9257395921"
        private const val DEFAULT_Native_ID = "ca-app-pub-3940256099942544/2247696110"
    }

    /**
     * Per-event-type position in the threshold cycle. Only showInterstitialAd writes it, and only
     * when an entry for that event already exists.
     */
    private val interstitialCounts = mutableMapOf<String, Int>()
    /**
     * The loaded interstitial. It is single-use, so it is set to null as soon as it shows, and a
     * new one is loaded on dismissal.
     */
    var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null
    private var rewardedInterstitialAd: RewardedInterstitialAd? = null
    private var appOpenAd: AppOpenAd? = null
    /**
     * Wrapper built for the show in progress. InterstitialCallback calls onOpened and onClosed on
     * it, and clears it on dismissal or on a failed show.
     */
    var pendingShowCallback: app.tracking.AdListener? = null
        private set
    /**
     * Replaced on every initOpenAppAds call before AppOpenAd.load receives it.
     */
    private lateinit var loadCallback: AppOpenAd.AppOpenAdLoadCallback
    /**
     * True from onAdShowedFullScreenContent until dismissal; while it is set, showOpenAppAd
     * returns false.
     */
    private var isOpenAdShowing = false
    /**
     * Load time of appOpenAd in epoch milliseconds; isOpenAdExpired measures the ad's age from it.
     */
    private var openAppAdTime = 0L
    /**
     * Last interstitial close time. It is written on dismissal and read by shouldShowInterstitial
     * inside showInterstitialAd.
     */
    var interstitialAdTime = 0L
    /**
     * Holds a banner that loaded without both a container and a listener.
     */
    private var adView: AdView? = null
    /**
     * Supplies mediation extras per ad type; only banner, interstitial and rewarded requests
     * consult it.
     */
    private var initParamsCallback: ((AdsType) -> ArrayList<Pair<Class<out MediationExtrasReceiver>, Bundle>>)? = null

    /**
     * The top container, if there is one, sizes banners requested without a container.
     */
    private var activeContainers: Stack<ViewGroup> = Stack()
    /**
     * One shared status object: connectionState for banners, productState for interstitials,
     * loadState for rewarded, restoreState for app-open and purchaseState for native, plus busy.
     * Fields are changed in place and the value is then re-set to itself, because LiveData
     * notifies observers only on setValue or postValue. setValue must run on the main thread.
     */
    private val adStateHolder: MutableLiveData<LoadStateHolder> = MutableLiveData(LoadStateHolder())

    /**
     * Counters start at 1 and go back to 1 on success or after maxRetry; the count is the exponent
     * of the next backoff delay. All banners share bannerRetryCount.
     */
    private var interstitialRetryCount = AtomicInteger(1)
    private var openAppRetryCount = AtomicInteger(1)
    private var rewardRetryCount = AtomicInteger(1)
    private var nativeRetryCount = AtomicInteger(1)
    private var bannerRetryCount = AtomicInteger(1)

    /**
     * Set by init and read by initPrivate, so re-initialisation through onAdsFinished or
     * LocaleMatchConsumer preloads the same formats.
     */
    private var shouldInitInterstitialAds: Boolean = true
    private var shouldInitRewardAds: Boolean = true
    private var shouldInitOpenApp: Boolean = true

    /**
     * Adaptive anchored banner size from the container width in dp. A container not yet laid out
     * (width 0) falls back to the full screen width. Example: width 0, screen 1080 px and density
     * 2.75 give 392 dp. Density comes from the system resources, not from context.
     */
    private fun getAdaptiveBannerSize(adContainer: ViewGroup): AdSize {
        val metrics: DisplayMetrics = Resources.getSystem().displayMetrics
        val density = metrics.density
        var adWidthPixels = adContainer.width.toFloat()

        if (adWidthPixels == 0f) {
            adWidthPixels = metrics.widthPixels.toFloat()
        }

        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
    }

    /**
     * Re-runs initPrivate without a callback, using the formats chosen by the last init.
     */
    override fun onAdsFinished() {
        initPrivate(null)
    }

    /**
     * Waits 2^count × baseDelayMillis, increments the counter, then runs onRetry on the main
     * thread. With baseDelayMillis 1000, counts 1 to 5 wait 2 s, 4 s, 8 s, 16 s and 32 s. Each
     * call makes its own scope and keeps no reference to it, so nothing here cancels a pending
     * retry.
     */
    private fun delayAndRetry(integer: AtomicInteger, onRetry: (() -> Unit)?) {
        val scope = CoroutineScope(Job() + Dispatchers.Main)
        scope.launch {
            val delayMillis = (2f.pow(integer.get()) * baseDelayMillis).toLong()
            delay(delayMillis)
            integer.incrementAndGet()
            onRetry?.invoke()
        }
    }

    /**
     * Entry point after consent. It stores which full-screen formats to preload, even when it
     * returns early, so loadAds and onAdsFinished reuse them. It reports false when ads are off or
     * consent does not allow requests; otherwise it configures test devices and runs initPrivate.
     */
    fun init(
        isInterstitialEnabled: Boolean = true, isOpenAppEnabled: Boolean = true,
        isRewardEnabled: Boolean = true, callback: ((Boolean) -> Unit)? = null
    ) {
        shouldInitInterstitialAds = isInterstitialEnabled
        shouldInitOpenApp = isOpenAppEnabled
        shouldInitRewardAds = isRewardEnabled
        if (!isShowAds || !canRequestAds()) {
            callback?.invoke(false)
            return
        }

        logd("Interstitial Ads init")
        // The second value of the remote list is a JSON array of advertising ids; malformed JSON
        // makes Gson throw out of init. If this device's id is listed, MobileAds treats it as a
        // test device for later requests. The id lookup is asynchronous, initPrivate does not wait
        // for it, and lookup errors are dropped.
        val jsonDeviceTestId: String = RemoteConfigKeys.getListDeviceTest().second.unsafeCast()
        if (jsonDeviceTestId.isNotEmpty()) {
            val listType: Type = StringListTypeToken().type
            val resultDeviceTestList = Gson().fromJson<List<String>>(jsonDeviceTestId, listType)
            DeviceIds.fetchAdvertisingIdAsync(context).subscribe(
                { advertisingId ->
                    if (resultDeviceTestList.contains(advertisingId)) {
                        val testDevice = listOf(advertisingId)
                        val conf: RequestConfiguration = RequestConfiguration
                            .Builder()
                            .setTestDeviceIds(testDevice)
                            .build()
                        MobileAds.setRequestConfiguration(conf)
                    }
                },
                NoOpErrorConsumer()
            )
        }
        // The callback gets true once the loaders have been started, not when an ad has loaded.
        initPrivate(callback)
    }

    /**
     * Prepares the AdView, issues the request and wires its listener; only setupBannerAds calls
     * it. With a container, its first child is reused as the AdView, or a new one is created and
     * added. A reused view keeps its unit id and size. Without a container, a detached AdView is
     * made.
     */
    private fun loadBannerAd(
        pageName: String,
        validAdId: String,
        adContainer: ViewGroup?,
        onResult: ((Boolean) -> Unit)?,
        adStateListener: AdStateListener?,
        bannerTrackingInfo: BannerExtraTrackingInfo,
        shouldRetry: Boolean,
        retryLimit: Int,
        onRetry: ((Int) -> Unit)?
    ) {
        var adView: AdView? = null
        var isAdContainerLoaded = false
        if (adContainer != null) {
            if (adContainer.childCount > 0) {
                try {
                    // A first child that is not an AdView is recorded as an error and leaves
                    // adView null, so nothing is loaded into this container.
                    adView = adContainer.getChildAt(0) as AdView
                } catch (e: Exception) {
                    recordError(e)
                }
            } else {
                val newAdView = AdView(context)
                adView = newAdView
                newAdView.adSize =
                    getAdaptiveBannerSize(adContainer)
                if (isTesting) {
                    newAdView.adUnitId = DEFAULT_Banner_ID
                } else {
                    newAdView.adUnitId = validAdId
                }
                adContainer.addView(newAdView)
            }
            isAdContainerLoaded = true
        }
        if (!isAdContainerLoaded) {
            val newAdView = AdView(context)
            adView = newAdView

            val container: ViewGroup? =
                if (activeContainers.isNotEmpty()) activeContainers.peek() else null
            container?.let { newAdView.adSize = getAdaptiveBannerSize(it) }
            if (isTesting) {
                newAdView.adUnitId = DEFAULT_Banner_ID
            } else {
                newAdView.adUnitId = validAdId
            }
        }

        // All banners share connectionState. While any banner is loading, a new request returns
        // here without calling onResult or the listener, though a new AdView may already have been
        // added to the container above.
        if (adStateHolder.value?.connectionState == LoadState.LOADING) return
        adStateHolder.value?.connectionState = LoadState.LOADING
        adStateHolder.value = adStateHolder.value

        // Mediation extras for banners come from initParamsCallback.
        val builder = AdRequest.Builder()
        initParamsCallback?.invoke(AdsType.BANNER)?.forEach { (key, value) ->
            builder.addNetworkExtrasBundle(key, value)
        }
        val request = builder.build()
        try {
            var isLoadAdContainer = false
            if (adContainer != null) {
                adView?.let {
                    it.loadAd(request)
                    isLoadAdContainer = true
                }
            }
            // A view without a container is loaded through runOnMainThread.
            if (!isLoadAdContainer) {
                runOnMainThread {
                    adView?.loadAd(request)
                }
            }
        } catch (e: Throwable) {
            e.fillInStackTrace()
        }
        // onEnd fires as soon as the request is issued, before any load result.
        adStateListener?.onEnd()

        // Listener mapping: an impression logs a success event and an impression event, then calls
        // onCancel. An open logs a banner click, then calls onAdOpened. A click logs the generic
        // click event.
        adView?.adListener = object : AdListener() {
            override fun onAdClicked() {
                logEvent(
                    AdClickEvent(
                        "banner"
                    )
                )
                super.onAdClicked()
            }

            override fun onAdImpression() {
                logEvent(
                    ShowAdsResultEvent(
                        AdsType.BANNER, AdLoadState.SUCCESS
                    )
                )
                logEvent(
                    AdBannerImpressionEvent(
                        pageName,
                        bannerTrackingInfo.impressionExtraTrackingInfo
                    )
                )
                adStateListener?.onCancel()
            }

            override fun onAdOpened() {
                logEvent(
                    AdBannerClickEvent(
                        pageName,
                        bannerTrackingInfo.clickExtraTrackingInfo
                    )
                )
                adStateListener?.onAdOpened()
            }

            // Success resets the shared retry count and never calls onResult. With both a
            // container and a listener, the listener gets onComplete(true); otherwise the view is
            // kept in the adView field.
            override fun onAdLoaded() {
                bannerRetryCount.set(1)
                adStateHolder.value?.connectionState = LoadState.LOAD_SUCCESS
                adStateHolder.value = adStateHolder.value

                if (adContainer != null && adStateListener != null) {
                    adStateListener.onComplete(true)
                } else {
                    adView?.let { this@SettingsRepository.adView = it }
                }
                if (isShowToastWhenInit) showTestNotification(
                    context, "Ads ${AdsType.BANNER}, status: Success, time: ${
                        Date().formatDate(
                            "hh-mm-ss"
                        )
                    }"
                )
            }

            // On failure the first child is removed from the container, and onResult and
            // onComplete get false, but only when a container was given. The failure is logged
            // under the constructor bannerId.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                adStateHolder.value?.connectionState = LoadState.LOAD_FAIL
                adStateHolder.value = adStateHolder.value
                if (adContainer != null) {
                    if (adContainer.childCount > 0) {
                        adContainer.removeViewAt(0)
                    }
                    onResult?.invoke(false)
                    adStateListener?.onComplete(false)
                }
                logEvent(
                    AdLoadFailEvent(
                        adsType = AdsType.BANNER,
                        error = adError.message,
                        adsId = bannerId ?: ""
                    )
                )
                if (isShowToastWhenInit) showTestNotification(
                    context,
                    "Ads ${AdsType.BANNER}, status: ${adError.message}, time: ${
                        Date().formatDate(
                            "hh-mm-ss"
                        )
                    }"
                )

                // getAndIncrement compares the count before raising it, so with retryLimit 6
                // failures retry while the count is 1 through 6. The counter is shared and resets
                // only on success. onRetry gets the attempt number, count - 1 after the increment:
                // 1 on the first retry. Each retry waits a fixed 1000 ms and reloads the same
                // AdView with the same request, without passing the LOADING guard again.
                if ((shouldRetry) && (bannerRetryCount.getAndIncrement() <= retryLimit)) {
                    try {
                        if (onRetry != null) {
                            if (isShowToastWhenInit) showTestNotification(
                                context,
                                "Ads ${AdsType.BANNER}, status: Retrying ${
                                    bannerRetryCount.get() - 1
                                }, time: ${Date().formatDate("hh-mm-ss")}"
                            )
                            onRetry.invoke(bannerRetryCount.get() - 1)
                        }
                        Handler(Looper.getMainLooper()).postDelayed({
                            adView?.loadAd(
                                request
                            )
                        }, 1000)
                    } catch (e: Throwable) {
                        e.fillInStackTrace()
                    }
                }
            }
        }
        // Every paid event on this banner goes to revenue tracking as BANNER.
        adView?.setOnPaidEventListener { adValue -> onBannerPaidEvent(adValue) }
    }

    /**
     * Returns true while the ad is younger than numHours, meaning it is still usable: now -
     * openAppAdTime < 3,600,000 × numHours. With 4 hours the window is 14,400,000 ms.
     */
    private fun isOpenAdExpired(numHours: Long): Boolean {
        val dateDifference = Date().time - openAppAdTime
        val numMilliSecondsPerHour: Long = 3600000
        return dateDifference < numMilliSecondsPerHour * numHours
    }

    /**
     * Loads one interstitial unless one is already held. It reports false when isConnectedOrReload
     * is false, ads are off, consent is missing, the id is empty or busy is not true; a held ad
     * gives true. A load already in progress (productState LOADING) returns without calling back.
     * One call can fire the callback several times: false during retries, true when a later
     * attempt loads, and again after each dismissal, because InterstitialCallback reloads with it.
     */
    fun initInterstitialAds(callback: ((Boolean) -> Unit)? = null) {
        if (!isConnectedOrReload(context)) {
            callback?.invoke(false)
            return
        }
        if (isShowAds && canRequestAds()) {
            if (interstitialUnitId.isEmpty()) {
                callback?.invoke(false)
                return
            }
            if (interstitialAd != null) {
                callback?.invoke(true)
                return
            }
            if (adStateHolder.value?.busy?.get() != true) {
                callback?.invoke(false)
                return
            }
            if (adStateHolder.value?.productState == LoadState.LOADING) return
            adStateHolder.value?.productState = LoadState.LOADING
            adStateHolder.value = adStateHolder.value
            // Past countReturnLoadFail attempts, the caller is told false at once while the load
            // goes on. The same holds for rewarded and app-open ads.
            if (interstitialRetryCount.get() > countReturnLoadFail) {
                // Example with countReturnLoadFail 2: attempts with counts 1 and 2 wait quietly,
                // and the third attempt (count 3) is the first to report early. The LOAD_FAIL set
                // here also releases observers in showInterstitialAdWaitLoadAds.
                callback?.invoke(false)
                adStateHolder.value?.productState = LoadState.LOAD_FAIL
                adStateHolder.value = adStateHolder.value
            }
            if (isShowToastWhenInit) showTestNotification(
                context, "Init InterstitialAds retry=" + interstitialRetryCount.get()
            )
            logd("Init interstitial ads, retry=" + interstitialRetryCount.get())

            try {
                val builder = AdRequest.Builder()
                initParamsCallback?.invoke(AdsType.INTER)?.forEach { (key, value) ->
                    builder.addNetworkExtrasBundle(key, value)
                }

                val adRequest = builder.build()

                // Test mode loads the default interstitial id; interstitialUnitId itself is left
                // unchanged.
                InterstitialAd.load(
                    context,
                    if (isTesting) DEFAULT_INTER_ID else interstitialUnitId,
                    adRequest,
                    object : InterstitialAdLoadCallback() {
                        // A failure marks LOAD_FAIL_RETRY and schedules another attempt. At
                        // maxRetry it reports false, marks LOAD_FAIL and resets the count to 1,
                        // then either stops (continueWhenCountIsMaxRetry false) or keeps cycling.
                        // With the defaults the waits are 2, 4, 8, 16 and 32 s; after the sixth
                        // failure the cycle starts again at 2 s.
                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            super.onAdFailedToLoad(loadAdError)
                            logEvent(
                                AdLoadFailEvent(
                                    adsType = AdsType.INTER,
                                    error = loadAdError.message,
                                    adsId = interstitialUnitId
                                )
                            )
                            if (isShowToastWhenInit) showTestNotification(
                                context,
                                "Init InterstitialAds Fail retry=${interstitialRetryCount.get()} - ${
                                    (2f.pow(interstitialRetryCount.get())).times(baseDelayMillis)
                                        .toLong()
                                }s"
                            )
                            logd("On InterstitialAds Failed to load")
                            setCrashlyticsKey(
                                "InterstitialAds_failed_to_load",
                                "mess = ${loadAdError.message} -domain = ${loadAdError.domain} - code = ${loadAdError.code} - responseInfo = ${loadAdError.responseInfo?.toString()} - cause = ${loadAdError.cause?.toString()}- error = $loadAdError - adsId = $interstitialUnitId"
                            )
                            interstitialAd = null

                            adStateHolder.value?.productState = LoadState.LOAD_FAIL_RETRY
                            adStateHolder.value = adStateHolder.value

                            if ((interstitialRetryCount.get() >= maxRetry)) {
                                adStateHolder.value?.productState = LoadState.LOAD_FAIL
                                adStateHolder.value = adStateHolder.value

                                callback?.invoke(false)

                                interstitialRetryCount.set(1)
                                if (!continueWhenCountIsMaxRetry) {
                                    if (isShowToastWhenInit) showTestNotification(
                                        context, "Init InterstitialAds Done by Fail"
                                    )
                                    return
                                }
                            }
                            delayAndRetry(interstitialRetryCount) { initInterstitialAds(callback) }
                        }

                        // Success resets the count, keeps the ad, and attaches revenue tracking
                        // and the full-screen callback; that callback carries this same callback
                        // into the reload after dismissal. It then marks LOAD_SUCCESS and reports
                        // true.
                        override fun onAdLoaded(interstitial: InterstitialAd) {
                            super.onAdLoaded(interstitial)
                            if (isShowToastWhenInit) showTestNotification(
                                context,
                                "Init InterstitialAds Success retry=" + interstitialRetryCount.get()
                            )
                            logd("On InterstitialAds Loaded")
                            interstitialRetryCount.set(1)
                            interstitialAd = interstitial
                            interstitialAd?.setOnPaidEventListener { adValue ->
                                trackAdRevenue(
                                    adValue = adValue, type = AdsType.INTER
                                )
                            }
                            interstitialAd?.fullScreenContentCallback =
                                InterstitialCallback(this@SettingsRepository, callback)
                            adStateHolder.value?.productState = LoadState.LOAD_SUCCESS
                            adStateHolder.value = adStateHolder.value
                            callback?.invoke(true)
                        }
                    })
            } catch (e: Exception) {
                // Exceptions while building or starting the request are swallowed without calling
                // back.
                e.fillInStackTrace()
            }
        } else {
            callback?.invoke(false)
        }
    }

    /**
     * Loads the rewarded ad into rewardedAd, mirroring initInterstitialAds. It has the same exits
     * for offline, ads off, empty id, an ad already held and busy not set. It keeps a LOADING
     * guard on loadState, reports false early past countReturnLoadFail, and backs off with
     * rewardRetryCount.
     */
    fun initAdsRewards(callback: ((Boolean) -> Unit)? = null) {
        if (!isConnectedOrReload(context)) {
            callback?.invoke(false)
            return
        }
        if (!isShowAds) {
            callback?.invoke(false)
            return
        }
        if (rewardAdsId.isNullOrEmpty()) {
            callback?.invoke(false)
            return
        }
        if (rewardedAd != null) {
            callback?.invoke(true)
            return
        }
        if (adStateHolder.value?.busy?.get() != true) {
            callback?.invoke(false)
            return
        }
        if (isTesting) {
            // In test mode the configured rewarded id is replaced for the rest of this instance's
            // life. initOpenAppAds does the same for the app-open id.
            rewardAdsId = DEFAULT_REWARD_ID
        }
        if (adStateHolder.value?.loadState == LoadState.LOADING) return
        adStateHolder.value?.loadState = LoadState.LOADING
        adStateHolder.value = adStateHolder.value
        if (rewardRetryCount.get() > countReturnLoadFail) {
            callback?.invoke(false)
            adStateHolder.value?.loadState = LoadState.LOAD_FAIL
            adStateHolder.value = adStateHolder.value
        }
        if (isShowToastWhenInit) showTestNotification(
            context, "Init RewardAds retry=" + rewardRetryCount.get()
        )
        try {
            val builderReward = AdRequest.Builder()

            initParamsCallback?.invoke(AdsType.REWARD)?.forEach { (key, value) ->
                builderReward.addNetworkExtrasBundle(key, value)
            }

            val adRequest = builderReward.build()
            // rewardAdsId is non-null here: the null-or-empty check above returned early, and test
            // mode only replaces it with the default id.
            RewardedAd.load(
                context,
                rewardAdsId!!,
                adRequest,
                object : RewardedAdLoadCallback() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        super.onAdFailedToLoad(loadAdError)
                        rewardedAd = null
                        logd("On Rewarded Ads Failed to load")
                        if (isShowToastWhenInit) showTestNotification(
                            context,
                            "Init RewardAds Fail retry=${rewardRetryCount.get()} - ${
                                (2f.pow(rewardRetryCount.get())).times(baseDelayMillis).toLong()
                            }s"
                        )
                        logEvent(
                            AdLoadFailEvent(
                                adsType = AdsType.REWARD,
                                error = loadAdError.message,
                                adsId = rewardAdsId.toString()
                            )
                        )
                        adStateHolder.value?.loadState = LoadState.LOAD_FAIL_RETRY
                        adStateHolder.value = adStateHolder.value

                        // Same rule at maxRetry as the interstitial loader: report false, reset to
                        // 1, then stop or keep cycling.
                        if (rewardRetryCount.get() >= maxRetry) {
                            adStateHolder.value?.loadState = LoadState.LOAD_FAIL
                            adStateHolder.value = adStateHolder.value
                            callback?.invoke(false)

                            rewardRetryCount.set(1)
                            if (!continueWhenCountIsMaxRetry) {
                                if (isShowToastWhenInit) showTestNotification(
                                    context, "Init RewardAds Done by Fail"
                                )
                                return
                            }
                        }
                        delayAndRetry(rewardRetryCount) { initAdsRewards(callback) }
                    }

                    // Paid events on the rewarded ad log an earned-money event as well as the
                    // revenue.
                    override fun onAdLoaded(ad: RewardedAd) {
                        super.onAdLoaded(ad)
                        rewardRetryCount.set(1)
                        logd("On Rewarded Ads Loaded")
                        if (isShowToastWhenInit) showTestNotification(
                            context,
                            "Init RewardAds Success retry=" + rewardRetryCount.get()
                        )
                        rewardedAd = ad
                        rewardedAd?.setOnPaidEventListener { adValue ->
                            logEvent(RewardedAdEarnedMoneyEvent(adValue = adValue))
                            trackAdRevenue(
                                adValue = adValue, type = AdsType.REWARD
                            )
                        }
                        adStateHolder.value?.loadState = LoadState.LOAD_SUCCESS
                        adStateHolder.value = adStateHolder.value
                        callback?.invoke(true)
                    }
                })
        } catch (e: Throwable) {
            e.fillInStackTrace()
        }
    }

    /**
     * Loads an app-open ad into appOpenAd and tracks it in restoreState. It has the same early
     * exits, early false past countReturnLoadFail and backoff as initInterstitialAds. The load
     * time is recorded so isOpenAdReady can reject ads four hours old or more.
     */
    fun initOpenAppAds(callback: ((Boolean) -> Unit)? = null) {
        if (!isConnectedOrReload(context)) {
            callback?.invoke(false)
            return
        }
        if (!isShowAds || !canRequestAds()) {
            callback?.invoke(false)
            return
        }
        if (openAppAdsId.isNullOrEmpty()) {
            callback?.invoke(false)
            return
        }
        if (appOpenAd != null) {
            callback?.invoke(true)
            return
        }
        if (adStateHolder.value?.busy?.get() != true) {
            callback?.invoke(false)
            return
        }
        if (adStateHolder.value?.restoreState == LoadState.LOADING) return
        adStateHolder.value?.restoreState = LoadState.LOADING
        adStateHolder.value = adStateHolder.value
        if (openAppRetryCount.get() > countReturnLoadFail) {
            callback?.invoke(false)
            adStateHolder.value?.restoreState = LoadState.LOAD_FAIL
            // postValue hands the update to the main thread asynchronously, whereas assigning
            // value applies it at once; both publish the same mutated holder.
            adStateHolder.postValue(adStateHolder.value)
        }
        logd("Open app ads: initOpenAppAds")
        if (isShowToastWhenInit) showTestNotification(
            context, "Init OpenAppAds retry=" + openAppRetryCount.get()
        )
        if (isTesting) {
            openAppAdsId = DEFAULT_OPEN_APP_ID
        }
        // A new callback is built per call, so each load reports to the callback given with that
        // call.
        loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {

            override fun onAdLoaded(ad: AppOpenAd) {
                super.onAdLoaded(ad)
                if (isShowToastWhenInit) showTestNotification(
                    context, "Init OpenAppAds Success retry=" + openAppRetryCount.get()
                )
                logd("Open app ads: onAdLoaded")
                openAppRetryCount.set(1)
                ad.setOnPaidEventListener { adValue ->
                    trackAdRevenue(
                        adValue = adValue, type = AdsType.OPEN
                    )
                }
                appOpenAd = ad
                // Stamped at load time; isOpenAdReady measures the ad's age from here.
                openAppAdTime = Date().time
                adStateHolder.value?.restoreState = LoadState.LOAD_SUCCESS
                adStateHolder.postValue(adStateHolder.value)
                callback?.invoke(true)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                appOpenAd = null
                logEvent(
                    AdLoadFailEvent(
                        adsType = AdsType.OPEN,
                        error = loadAdError.message,
                        adsId = openAppAdsId.toString()
                    )
                )
                if (isShowToastWhenInit) showTestNotification(
                    context,
                    "Init OpenAppAds Fail retry=${openAppRetryCount.get()} - ${
                        (2f.pow(openAppRetryCount.get())).times(baseDelayMillis).toLong()
                    }s"
                )
                adStateHolder.value?.restoreState = LoadState.LOAD_FAIL_RETRY
                adStateHolder.value = adStateHolder.value
                // Same rule at maxRetry as the interstitial loader; the final stop shows a Toast
                // rather than a test notification.
                if ((openAppRetryCount.get() >= maxRetry)) {
                    adStateHolder.value?.restoreState = LoadState.LOAD_FAIL
                    adStateHolder.value = adStateHolder.value
                    callback?.invoke(false)
                    openAppRetryCount.set(1)
                    if (!continueWhenCountIsMaxRetry) {
                        if (isShowToastWhenInit) Toast.makeText(
                            context, "Init OpenAppAds Done by Fail", Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                }
                delayAndRetry(openAppRetryCount) { initOpenAppAds(callback) }
                logd("Open app ads: loadAdError = " + loadAdError.responseInfo)
            }
        }
        // App-open requests use a plain request without initParamsCallback extras.
        val request = buildAdRequest()
        openAppAdsId?.let {
            AppOpenAd.load(
                context, it, request, loadCallback
            )
        }
    }

    /**
     * Installs a fresh LoadStateHolder, discarding the states of earlier loads; busy is set true
     * only in the coroutine below. With ads on, it starts the SDK, recording a failure rather than
     * rethrowing it, then starts each enabled loader on the main thread without a callback. With
     * ads off, it drops every held full-screen ad and reports false.
     */
    private fun initPrivate(callback: ((Boolean) -> Unit)? = null) {
        adStateHolder.value = LoadStateHolder()
        if (!isConnectedOrReload(context)) {
            callback?.invoke(false)
            return
        }
        if (isShowAds) {
            try {
                MobileAds.initialize(context)
                if (isShowToastWhenInit) showTestNotification(context, "First INIT")
            } catch (e: Exception) {
                recordError(RuntimeException(e.message))
            }
            val coroutineScope = CoroutineScope(Dispatchers.Main)
            coroutineScope.launch {
                // busy has to be set before the loaders run, since each of them returns false
                // while it is not true.
                adStateHolder.value?.busy?.set(true)
                if (
                    shouldInitInterstitialAds
                ) initInterstitialAds(null)
                if (
                    shouldInitRewardAds
                ) initAdsRewards(null)
                if (
                    shouldInitOpenApp
                ) initOpenAppAds(null)
                // true here only means the loads were started.
                callback?.invoke(true)
            }
        } else {
            interstitialAd = null
            rewardedAd = null
            rewardedInterstitialAd = null
            appOpenAd = null
            callback?.invoke(false)
        }
    }

    /**
     * Ready when an app-open ad is held and was loaded less than four hours ago.
     */
    private fun isOpenAdReady(): Boolean {
        return appOpenAd != null && isOpenAdExpired(4)
    }

    /**
     * Consent gate used by init, initInterstitialAds, initOpenAppAds and loadNativeAd.
     */
    override fun canRequestAds(): Boolean {
        return UserMessagingPlatform.getConsentInformation(context).canRequestAds()
    }

    private fun buildAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    /**
     * Shows a banner in adContainer. It refuses when isConnectedOrReload is false or the
     * container's context is the SDK's AdActivity. The unit id is the constructor bannerId unless
     * bannerId is given and bannerIdHashMap is non-empty; then the trimmed key is looked up, and a
     * missing key fails. Example: with map {"home" to X}, bannerId " home " uses X and bannerId
     * "shop" fails. With ads off, an existing banner is removed.
     */
    fun setupBannerAds(
        pageName: String,
        adContainer: ViewGroup,
        adStateListener: AdStateListener? = null,
        bannerExtraTrackingInfo: BannerExtraTrackingInfo = BannerExtraTrackingInfo(),
        onResult: ((Boolean) -> Unit)? = null,
        bannerId: String? = null,
        extras: Bundle? = null,
        shouldRetry: Boolean = false,
        retryLimit: Int = maxRetry,
        onRetry: ((Int) -> Unit)? = null
    ) {
        if (!isConnectedOrReload(context)) {
            onResult?.invoke(false)
            return
        }

        try {
            val contextNow: Context = adContainer.context
            if (contextNow is AdActivity) {
                onResult?.invoke(false)
                return
            }
        } catch (e: Throwable) {
            e.fillInStackTrace()
        }

        logEvent(ShowAdsResultEvent(adsType = AdsType.BANNER, status = AdLoadState.START))

        var validAdId = this.bannerId
        bannerId?.let {
            if (bannerIdHashMap.isNotEmpty()) {
                validAdId = bannerIdHashMap[it.trim()] ?: ""
            }
        }
        if (validAdId.isNullOrEmpty()) {
            onResult?.invoke(false)
            return
        }
        if (isShowAds) {
            loadBannerAd(
                pageName = pageName,
                validAdId = validAdId!!,
                adContainer = adContainer,
                onResult = onResult,
                adStateListener = adStateListener,
                bannerTrackingInfo = bannerExtraTrackingInfo,
                shouldRetry = shouldRetry,
                retryLimit = retryLimit,
                onRetry = onRetry
            )
        } else {
            // onResult(false) is called only when a view was removed; an empty container gets no
            // callback.
            if (adContainer.childCount > 0) {
                adContainer.removeViewAt(0)
                onResult?.invoke(false)
            }
        }
    }

    /**
     * Loads a native ad for one page. Ads off, missing consent or an empty nativeAdsId give false,
     * and the empty id also reaches onAdFailed. A native load already in progress (purchaseState
     * LOADING) returns with no callback at all. The ad itself reaches
     * nativeAdLoadedCallback.onAdLoaded; onResult is only ever called with false.
     */
    fun loadNativeAd(
        pageName: String,
        listener: AdEventListener? = null,
        extraTrackingInfo: NativeExtraTrackingInfo = NativeExtraTrackingInfo(),
        nativeAdOptions: NativeAdOptions = NativeAdOptions.Builder().build(),
        nativeAdLoadedCallback: NativeAdCallback,
        onResult: ((Boolean) -> Unit)? = null,
        retryLimit: Int = 1
    ) {
        if (!isShowAds || !canRequestAds()) {
            onResult?.invoke(false)
            return
        }
        if (nativeAdsId.isNullOrEmpty()) {
            onResult?.invoke(false)
            nativeAdLoadedCallback.onAdFailed(IllegalStateException("Native ad id is null!"))
            return
        }
        // Test mode uses the default native id; nativeAdsId itself is left unchanged.
        val validAdId = if (isTesting) DEFAULT_Native_ID else nativeAdsId
        if (adStateHolder.value?.purchaseState == LoadState.LOADING) return
        adStateHolder.value?.purchaseState = LoadState.LOADING
        adStateHolder.value = adStateHolder.value

        try {
            // Forwards each ad to the caller and attaches revenue tracking as NATIVE.
            fun onNativeAdLoaded(ad: NativeAd) {
                nativeAdLoadedCallback.onAdLoaded(ad)
                ad.setOnPaidEventListener { adValue ->
                    onNativePaidEvent(
                        adValue
                    )
                }
            }

            if (validAdId == null) {
                onResult?.invoke(false)
                nativeAdLoadedCallback.onAdFailed(IllegalStateException("Native ad id is null!"))
                return
            }
            // Clicks and impressions are logged with pageName and the tracking maps, then passed
            // to listener. A failure sets LOAD_FAIL and is reported through both onResult and
            // onAdFailed.
            val adLoader = AdLoader.Builder(context, validAdId).withAdListener(object :
                AdListener() {
                override fun onAdClicked() {
                    logEvent(
                        AdClickEvent(
                            "native"
                        )
                    )
                    logEvent(
                        AdNativeClickEvent(
                            pageName,
                            extraTrackingInfo.clickExtraTrackingInfo
                        )
                    )
                    listener?.onClick()
                }

                override fun onAdImpression() {
                    logEvent(
                        AdNativeImpressionEvent(
                            pageName,
                            extraTrackingInfo.impressionExtraTrackingInfo
                        )
                    )
                    listener?.onImpression()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adStateHolder.value?.purchaseState = LoadState.LOAD_FAIL
                    adStateHolder.value = adStateHolder.value
                    onResult?.invoke(false)
                    logEvent(
                        AdLoadFailEvent(
                            adsType = AdsType.NATIVE,
                            error = adError.message,
                            adsId = nativeAdsId.toString()
                        )
                    )
                    nativeAdLoadedCallback.onAdFailed(IllegalStateException("Ad failed to load, errorCode=" + adError.code))
                }

                // Success only updates purchaseState; the ad reaches the caller through
                // forNativeAd.
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    adStateHolder.value?.purchaseState = LoadState.LOAD_SUCCESS
                    adStateHolder.value = adStateHolder.value
                }
            }).withNativeAdOptions(nativeAdOptions).forNativeAd { ad: NativeAd ->
                onNativeAdLoaded(
                    ad
                )
            }.build()

            // Native requests carry no mediation extras.
            val builderNative = AdRequest.Builder()
            adLoader.loadAd(builderNative.build())
        } catch (e: Throwable) {
            e.fillInStackTrace()
        }
    }

    /**
     * Optional hooks for native clicks and impressions; both default to doing nothing.
     */
    interface AdEventListener {
        fun onImpression() {}
        fun onClick() {}
    }

    /**
     * onAdFailed receives an IllegalStateException carrying either the missing-id message or the
     * load error code.
     */
    interface NativeAdCallback {
        fun onAdLoaded(ad: NativeAd)
        fun onAdFailed(error: Exception)
    }

    /**
     * Extra parameters attached to the native impression and click events.
     */
    data class NativeExtraTrackingInfo(
        val impressionExtraTrackingInfo: Map<String, String> = emptyMap(),
        val clickExtraTrackingInfo: Map<String, String> = emptyMap()
    )

    /**
     * Debug notification, sent only when isShowToastWhenInit is on. Android O and later need a
     * channel, created here silent and without vibration. On S and later a PendingIntent must
     * declare its mutability, hence FLAG_IMMUTABLE.
     */
    fun showTestNotification(context: Context, content: String) {
        val builder = NotificationCompat.Builder(context, "notification").setSmallIcon(
            android.R.drawable.ic_dialog_alert
        ).setContentIntent(
            PendingIntent.getBroadcast(
                context, 0, Intent(
                    context, NotificationReceiver::class.java
                ), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_CANCEL_CURRENT
            )
        ).setContentTitle("Test Ads").setContentText(content).setAutoCancel(true).setSilent(true)

        builder.setStyle(
            NotificationCompat.BigTextStyle(builder).bigText(content)
        )

        val notificationManager = context.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "notification", "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.setSound(null, null)
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
        }
        /**
         * The id is random in 0..999, so notifications usually stack, but a repeated id replaces
         * the earlier notification.
         */
        notificationManager.notify(Random().nextInt(1000), builder.build())
    }

    /**
     * Mediation extras per ad type, read by every banner, interstitial and rewarded request made
     * after this call.
     */
    fun setInitParamsCallback(initParamsCallback: (AdsType) -> ArrayList<Pair<Class<out MediationExtrasReceiver>, Bundle>>) {
        this.initParamsCallback = initParamsCallback
    }

    /**
     * Gathers UMP consent, then calls onSuccess or onFailure; it loads no ads itself. It succeeds
     * at once without UMP, with ads off, or when ads may already be requested. In test mode the
     * hashed device is put in the EEA debug geography, so consent applies. A failed info update
     * retries immediately, up to maxRetriesUmp more times: 2 allows at most 3 requests before
     * onFailure.
     */
    fun requestConsentAndInit(
        activity: Activity, isUmp: Boolean, isAdsShow: Boolean, isAdsTest: Boolean, hashTestDeviceId: String,
        maxRetriesUmp: Int, onFailure: () -> Unit, onSuccess: () -> Unit
    ) {
        if (!isUmp || !isAdsShow) {
            onSuccess.invoke()
            return
        }

        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        if (consentInformation.canRequestAds()) {
            onSuccess.invoke()
            return
        }

        val builder =
            ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false)

        if (isAdsTest) {
            builder.setConsentDebugSettings(
                ConsentDebugSettings.Builder(activity).setDebugGeography(
                    ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
                ).addTestDeviceHashedId(hashTestDeviceId).build()
            )
        }
        consentInformation.requestConsentInfoUpdate(activity, builder.build(), {
            showConsentFormIfRequired(consentInformation, onSuccess, activity, onFailure)
        }) { formError ->
            onConsentUpdateFailed(
                maxRetriesUmp, activity, isAdsTest, hashTestDeviceId, onFailure, onSuccess, formError
            )
        }
    }


    /**
     * Routes banner paid events to revenue tracking; onNativePaidEvent below does the same for
     * native ads.
     */
    private fun onBannerPaidEvent(adValue: AdValue) {
        trackAdRevenue(
            adValue = adValue, type = AdsType.BANNER
        )
    }


    private fun onNativePaidEvent(adValue: AdValue) {
        trackAdRevenue(
            adValue = adValue, type = AdsType.NATIVE
        )
    }


    /**
     * Shows the held interstitial. It returns true only when show was requested. The outcome then
     * arrives through the InterstitialCallback built at load time, which uses the load's callback,
     * so the callback passed here is not called after a successful request.
     */
    fun showInterstitialAd(
        activity: Activity,
        eventType: String,
        isForced: Boolean = false,
        listener: app.tracking.AdListener? = null,
        impressionExtraTrackingInfo: Map<String, String> = emptyMap(),
        callback: ((Boolean) -> Unit)? = null
    ): Boolean {
        try {
            val contextNow: Context = activity
            // Refuses when the given activity is the SDK's own AdActivity.
            if (contextNow is AdActivity) {
                callback?.invoke(false)
                return false
            }
        } catch (e: Throwable) {
            e.fillInStackTrace()
        }
        logEvent(ShowAdsResultEvent(adsType = AdsType.INTER, status = AdLoadState.START))
        if (!isShowAds) {
            logEvent(ShowAdsResultEvent(AdsType.INTER, AdLoadState.FAIL_BY_IS_SHOW))
            callback?.invoke(false)
            return false
        }
        if (interstitialUnitId.isEmpty()) {
            logEvent(ShowAdsResultEvent(AdsType.INTER, AdLoadState.FAIL_BY_ID))
            callback?.invoke(false)
            return false
        }
        val nowCount = interstitialCounts[eventType]
        var eventThreshold = adsInterstitialAdThreshold[eventType]

        // A threshold of zero or less counts as none.
        if (eventThreshold != null && eventThreshold <= 0) eventThreshold = null
        var shouldForceInterstitial = false

        // Threshold cycle, run only when a count for eventType is stored: edge = count + 1 and
        // position = edge % threshold. With threshold 3, count 1 gives edge 2: it stores 2 and
        // does not force. Count 2 gives edge 3 and position 0: with an ad held it stores 0 and
        // forces the show. With threshold 1, once the count is 0, every call with an ad held is
        // forced.
        if (nowCount != null && eventThreshold != null) {
            val edgeValue = nowCount + 1
            val nowValue = edgeValue % eventThreshold

            if (nowValue in 1..<eventThreshold || (nowValue == 0 && interstitialAd != null)) {
                interstitialCounts[eventType] = nowValue
                shouldForceInterstitial =
                    adsInterstitialAdThreshold[eventType]?.let { edgeValue == it } == true
            } else {
                shouldForceInterstitial = true
            }
        }
        // shouldShow also decides, through TrackingAdListener, whether closing this ad records
        // interstitialAdTime.
        val shouldShow = eventType.shouldShowInterstitial(interstitialTriggerTime, interstitialAdTime)
        if (isShowToastWhenInit) showTestNotification(context, "show Interstitial Ads")
        logd("Interstitial Ads $eventType: " + interstitialCounts[eventType].toString() + "/" + adsInterstitialAdThreshold[eventType].toString())
        if (interstitialAd == null) {
            logEvent(ShowAdsResultEvent(AdsType.INTER, AdLoadState.FAIL_BY_INIT))
            // Restarts loading only when the retry chain has stopped: continueWhenCountIsMaxRetry
            // is false, the last load ended in LOAD_FAIL, and the count was reset to 1. The caller
            // still gets false now; the restarted load reports to the same callback later.
            if (!continueWhenCountIsMaxRetry && adStateHolder.value?.productState == LoadState.LOAD_FAIL && interstitialRetryCount.get() == 1) {
                adStateHolder.value?.productState = LoadState.START
                initInterstitialAds(callback)
            }
            callback?.invoke(false)
            return false
        }
        // Passes if the threshold forces it, isForced is set, or the time check allows it. On
        // refusal neither the callback nor the listener is called.
        if (!shouldForceInterstitial && !isForced && !shouldShow) {
            logEvent(ShowAdsResultEvent(AdsType.INTER, AdLoadState.FAIL_BY_THRESHOLD_NOW))
            return false
        } else {
            // The wrapper is stored before show so InterstitialCallback can reach it from the
            // full-screen events.
            pendingShowCallback = TrackingAdListener(shouldShow, this, listener, eventType, impressionExtraTrackingInfo)
            interstitialAd?.show(activity)
            return true
        }
    }

    /**
     * Shows an interstitial, waiting for one to load if needed. With an ad held it calls
     * showInterstitialAd directly. Otherwise it observes adStateHolder with the activity's
     * lifecycle: it shows on LOAD_SUCCESS or reports false on LOAD_FAIL, removing itself either
     * way. It needs an AppCompatActivity as the LifecycleOwner; other activities get false.
     */
    fun showInterstitialAdWaitLoadAds(
        activity: Activity,
        eventType: String,
        isForced: Boolean = false,
        listener: app.tracking.AdListener? = null,
        impressionExtraTrackingInfo: Map<String, String> = emptyMap(),
        callback: ((Boolean) -> Unit)? = null
    ) {
        if (adStateHolder.value?.busy?.get() != true) {
            callback?.invoke(false)
        }
        if (isShowToastWhenInit) showTestNotification(context, "show Interstitial Waiting")
        // Same restart rule as in showInterstitialAd, for a retry chain that has stopped.
        if (interstitialAd == null && !continueWhenCountIsMaxRetry && adStateHolder.value?.productState == LoadState.LOAD_FAIL && interstitialRetryCount.get() == 1) {
            adStateHolder.value?.productState = LoadState.START
            initInterstitialAds(callback)
        }
        if (activity is AppCompatActivity) {
            if (interstitialAd != null) {
                showInterstitialAd(
                    activity = activity,
                    eventType = eventType,
                    isForced = isForced,
                    listener = listener,
                    impressionExtraTrackingInfo = impressionExtraTrackingInfo,
                    callback = callback
                )
            } else {
                // Nothing has asked for one yet (loadAds without loadInterstitial): this show
                // loads it.
                if (adStateHolder.value?.productState == LoadState.START) initInterstitialAds(null)
                // LiveData delivers the current value to a new observer once the activity is at
                // least started. A state already at LOAD_FAIL, for example past
                // countReturnLoadFail, therefore answers false at once, while LOADING and
                // LOAD_FAIL_RETRY keep it waiting. The observer is also dropped when the activity
                // is destroyed. On success, showInterstitialAd still applies its threshold and
                // time checks, so the ad may not show.
                adStateHolder.observe(activity, object : Observer<LoadStateHolder> {
                    override fun onChanged(value: LoadStateHolder) {
                        if (value.productState == LoadState.LOAD_SUCCESS) {
                            showInterstitialAd(
                                activity = activity,
                                eventType = eventType,
                                isForced = isForced,
                                listener = listener,
                                impressionExtraTrackingInfo = impressionExtraTrackingInfo,
                                callback = callback
                            )
                            adStateHolder.removeObserver(this)
                        } else if (value.productState == LoadState.LOAD_FAIL) {
                            callback?.invoke(false)
                            adStateHolder.removeObserver(this)
                        }
                    }
                })
            }
        } else {
            callback?.invoke(false)
        }
    }

    /**
     * Shows the held app-open ad. When ads are off, one is already showing, or none is ready
     * (missing, or four hours old or more), it calls onInitResult(false) and returns false. The
     * status event is FAIL_BY_INIT when no ad is ready and FAIL_BY_THRESHOLD_NOW otherwise. true
     * means show was requested.
     */
    fun showOpenAppAd(
        activity: Activity, onShown: ((Boolean) -> Unit)?,
        onDismissed: (() -> Unit)?, onInitResult: ((Boolean) -> Unit)?
    ): Boolean {
        try {
            val contextNow: Context = activity
            if (contextNow is AdActivity) {
                onInitResult?.invoke(false)
                return false
            }
        } catch (e: Throwable) {
            e.fillInStackTrace()
        }
        if (isShowToastWhenInit) showTestNotification(context, "show OpenAds")
        logEvent(ShowAdsResultEvent(adsType = AdsType.OPEN, status = AdLoadState.START))
        if (!isShowAds || isOpenAdShowing || !isOpenAdReady()) {
            logEvent(
                ShowAdsResultEvent(
                    adsType = AdsType.OPEN, status = if (!isOpenAdReady()) {
                        AdLoadState.FAIL_BY_INIT
                    } else AdLoadState.FAIL_BY_THRESHOLD_NOW
                )
            )
            // Same restart rule as for interstitials: it runs only when the retry chain has
            // stopped and been reset.
            if (!continueWhenCountIsMaxRetry && adStateHolder.value?.restoreState == LoadState.LOAD_FAIL && openAppRetryCount.get() == 1) {
                adStateHolder.value?.restoreState = LoadState.START
                initOpenAppAds(onInitResult)
            }
            onInitResult?.invoke(false)
            return false
        }
        logd("Open app ads: Will show ad.")
        // A fresh full-screen callback per show, bound to this call's callbacks.
        appOpenAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            // Dismissal clears the ad and the showing flag, then loads the next ad, reporting to
            // onInitResult.
            override fun onAdDismissedFullScreenContent() {
                logd("Open app ads: onAdDismissedFullScreenContent.")
                appOpenAd = null
                isOpenAdShowing = false
                initOpenAppAds(onInitResult)
                onDismissed?.invoke()
            }

            // A failed show starts a reload, logs the failure, and reports false to both
            // onInitResult and onShown.
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                logEvent(ShowAdsResultEvent(adsType = AdsType.OPEN, status = AdLoadState.FAIL))
                logd("Open app ads: onAdFailedToShowFullScreenContent.")
                initOpenAppAds(onInitResult)
                onInitResult?.invoke(false)
                logEvent(
                    AdLoadFailEvent(
                        adsType = AdsType.OPEN,
                        error = "onAdFailedToShowFullScreenContent ### " + adError.message,
                        adsId = openAppAdsId.toString()
                    )
                )
                onShown?.invoke(false)
            }

            override fun onAdShowedFullScreenContent() {
                logEvent(ShowAdsResultEvent(adsType = AdsType.OPEN, status = AdLoadState.SUCCESS))
                logd("Open app ads: onAdShowedFullScreenContent.")
                // The ad counts as showing until dismissal, which blocks further showOpenAppAd
                // calls.
                isOpenAdShowing = true
                onShown?.invoke(true)
            }
        }
        appOpenAd?.show(activity)
        return true
    }

    /**
     * True when UMP requires the privacy options entry point to be offered.
     */
    fun isPrivacyOptionsRequired(): Boolean {
        val consentInformation = UserMessagingPlatform.getConsentInformation(context)
        return consentInformation.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }

    /**
     * Drops errors from the advertising id lookup in init.
     */
    private fun NoOpErrorConsumer() : Consumer<Throwable> = object : Consumer<Throwable> {
        override fun accept(t: Throwable) {}
    }

    /**
     * Full-screen callback attached to each loaded interstitial. callback is the one given to the
     * load, and each reload passes it on again.
     */
    private fun InterstitialCallback(repo : SettingsRepository, callback : ((Boolean) -> Unit)?) : FullScreenContentCallback {
        return object : FullScreenContentCallback() {

            /**
             * Dismissal closes the pending listener, records the close time, and loads the next
             * interstitial.
             */
            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                logDebug("On InterstitialAds closed")
                repo.pendingShowCallback?.onClosed()
                repo.pendingShowCallback = null
                repo.interstitialAdTime = Date().time
                repo.initInterstitialAds(callback)
            }

            /**
             * A failed show drops the ad and the pending listener without calling onClosed,
             * reloads, and reports false.
             */
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                super.onAdFailedToShowFullScreenContent(adError)
                logDebug("Failed to show interstitial ads")
                logEvent(ShowAdsResultEvent(AdsType.INTER, AdLoadState.FAIL))
                repo.interstitialAd = null
                repo.pendingShowCallback = null
                repo.initInterstitialAds(callback)
                callback?.invoke(false)
                logEvent(AdLoadFailEvent(adsType = AdsType.INTER, error = "onAdFailedToShowFullScreenContent ### ${adError.message}", adsId = repo.interstitialUnitId))
            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                logEvent(ShowAdsResultEvent(AdsType.INTER, AdLoadState.SUCCESS))
                logDebug("On InterstitialAds showed")
                repo.pendingShowCallback?.onOpened()
                // The ad is single-use, so it is dropped once on screen; the next load starts on
                // dismissal.
                repo.interstitialAd = null
            }

            override fun onAdClicked() {
                logEvent(AdClickEvent("interstitial"))
                super.onAdClicked()
            }
        }
    }

    /**
     * Switches the repository to test ids and re-initialises when the given locale is in locales,
     * compared in all-lowercase or all-uppercase form. Example: locales ["vn"] matches "VN" and
     * "Vn", while an entry "Vn" matches nothing. Later loads then use the default ids.
     */
    private class LocaleMatchConsumer(private val locales : List<String>, private val repo : SettingsRepository, private val callback : ((Boolean) -> Unit)?) : Consumer<String> {

        override fun accept(locale: String) {
            if (!locales.contains(locale.lowercase(Locale.ROOT)) && !locales.contains(locale.uppercase(Locale.ROOT))) return

            repo.isTesting = true
            repo.initPrivate(callback)
        }
    }

    /**
     * Wraps the caller's listener for one show. Opening logs an impression for adName with params;
     * closing records interstitialAdTime only when trackClose is set.
     */
    private class TrackingAdListener (private val trackClose: Boolean, private val repo : SettingsRepository, private val listener: app.tracking.AdListener?, private val adName : String, private val params : Map<String, String>) : app.tracking.AdListener{

        override fun onOpened() {
            logEvent(AdInterstitialImpressionEvent(adName, params))
            listener?.onOpened()
        }

        override fun onClosed() {
            if (trackClose) {
                repo.interstitialAdTime = System.currentTimeMillis()
            }

            listener?.onClosed()
        }
    }

    /**
     * Subclassing TypeToken keeps the List<String> element type available to Gson at runtime.
     */
    private class StringListTypeToken : TypeToken<List<String>>() {}

    /**
     * Checks canRequestAds again after the info update, then lets UMP load and show the form only
     * if it is required.
     */
    private fun showConsentFormIfRequired(consentInformation: ConsentInformation, onSuccess: () -> Unit, activity: Activity, onFailure: () -> Unit) {
        if (consentInformation.canRequestAds()) {
            onSuccess.invoke()
            return
        }
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
            onConsentFormResult(consentInformation, onSuccess, onFailure, formError)
        }
    }

    /**
     * Without an error the result counts as success even when canRequestAds is still false. A
     * later init then stops at its own canRequestAds check and reports false.
     */
    private fun onConsentFormResult(consentInformation: ConsentInformation, onSuccess: () -> Unit, onFailure: () -> Unit, formError: FormError?) {
        if (consentInformation.canRequestAds()) {
            onSuccess.invoke()
            return
        }
        if (formError != null) {
            onFailure.invoke()
            return
        }
        onSuccess.invoke()
    }

    /**
     * Retries the whole consent request, not just the update, with one retry fewer; formError is
     * not inspected.
     */
    private fun onConsentUpdateFailed(maxRetriesUmp: Int, activity: Activity, isAdsTest: Boolean, hashTestDeviceId: String, onFailure: () -> Unit, onSuccess: () -> Unit, formError: FormError?) {
        if (maxRetriesUmp > 0) {
            requestConsentAndInit(activity, true, true, isAdsTest, hashTestDeviceId, maxRetriesUmp - 1, onFailure, onSuccess)
            return
        }
        onFailure.invoke()
    }

    /**
     * formError is not inspected: each close of the form, with or without an error, reopens it
     * while retries remain and otherwise calls onAdsBlocked. With the default 0, onAdsBlocked runs
     * on every close.
     */
    fun showPrivacyOptionsForm(activity: Activity, maxRetriesUmp: Int = 0, onAdsBlocked: (() -> Unit)? = null) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError: FormError? ->
            if (maxRetriesUmp > 0) {
                showPrivacyOptionsForm(activity, maxRetriesUmp - 1, onAdsBlocked)
            } else {
                onAdsBlocked?.invoke()
            }
        }
    }

    /**
     * True once initPrivate has started loading, so callers can wait before setting up banners.
     */
    fun isReady(): Boolean = adStateHolder.value?.busy?.get() == true

    /**
     * Banners made after this call are sized and created with the given activity.
     */
    fun initParams(activity: Activity) {
        // The same field serves every later load, consent check and notification.
        context = activity
    }

    fun isAdsEnabled(): Boolean = isShowAds

    /**
     * This and setPurchased only flip the flag. Held ads stay loaded until initPrivate runs with
     * ads off, but the show methods check the flag first.
     */
    fun setAdsEnabled(enabled: Boolean) {
        isShowAds = enabled
    }

    /**
     * Takes whether ads may still show, as the purchase observers compute it.
     */
    fun setPurchased(showAds: Boolean) {
        isShowAds = showAds
    }

    /**
     * True while the last banner request loaded; banners share one connection state.
     */
    val isAdLoaded: Boolean
        get() = adStateHolder.value?.connectionState == LoadState.LOAD_SUCCESS

    /**
     * The String named context becomes the banner page name. No per-call id, retry or tracking
     * info is passed, so the defaults of setupBannerAds apply.
     */
    fun showBanner(context: String, adView: ViewGroup, adStateListener: AdStateListener?, extras: Bundle? = null) =
        setupBannerAds(pageName = context, adContainer = adView, adStateListener = adStateListener, extras = extras)

    /**
     * Same as showOpenAppAd.
     */
    fun showAd(activity: Activity, onShown: ((Boolean) -> Unit)?, onDismissed: (() -> Unit)?, onInitResult: ((Boolean) -> Unit)?) =
        showOpenAppAd(activity, onShown, onDismissed, onInitResult)

    /**
     * adUnit becomes the page name in events; the unit id is always nativeAdsId, or the test id in
     * test mode.
     */
    fun loadNativeAd(adUnit: String, adEventListener: AdEventListener?, nativeAdCallback: NativeAdCallback) =
        loadNativeAd(pageName = adUnit, listener = adEventListener, nativeAdLoadedCallback = nativeAdCallback)

    /**
     * Loads the ad types the last init call enabled, the interstitial only with loadInterstitial:
     * without it, the first show that waits for one (showInterstitialAdWaitLoadAds) loads it.
     * Native ads are loaded by the page that shows them (loadNativeAd) and never ahead, so with
     * loadNative there is nothing more to load here.
     */
    fun loadAds(loadInterstitial: Boolean = shouldInitInterstitialAds, loadNative: Boolean = false) =
        init(loadInterstitial, shouldInitOpenApp, shouldInitRewardAds)

    /**
     * Same as isPrivacyOptionsRequired.
     */
    fun isConsentRequired(): Boolean = isPrivacyOptionsRequired()

    /**
     * Opens the privacy form once with no retry; closing it calls nothing back.
     */
    fun showConsentDialog(activity: Activity) = showPrivacyOptionsForm(activity)

    /**
     * A reached usage quota stops ad requests for the rest of this run.
     */
    fun onQuotaReached() {
        // Every load and show method here checks isShowAds, so ads already held stay unused.
        isShowAds = false
    }
}
