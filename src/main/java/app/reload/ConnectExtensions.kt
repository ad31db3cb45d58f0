/*
 * Keeps reloading remote config and billing data until both report success, and builds the app's
 * startup readiness state from them. firstSetup starts a countdown and sets up tracking. It then
 * connects three sources to reloadStateLiveData: two mark the state ready once isReady holds, and
 * the third flags restoring if the countdown ends first. checkReloadData runs flowReloadData on an
 * IO coroutine, and each pass either throws to ask for another attempt or emits true. The
 * top-level counters last across passes and cap how often each billing step is retried; they are
 * reset only when the network is down.
 */
package app.reload

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import app.tracking.AdjustEventTrackingManager
import app.tracking.BaseEventTrackingManager
import app.tracking.setAppVersion
import app.tracking.ConfigLoadState
import app.model.LoadException
import app.billing2.LoadStatus
import app.billing2.PurchaseStatusHolder
import app.billing2.PurchaseFlowState
import app.model.PurchaseException
import app.model.VerifyException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import app.utils.NetworkUtils
import app.config.PreferenceKeys
import app.base.BaseApplication
import java.io.IOException

/**
 * Counters shared by every pass of flowReloadData. Each is compared with a PreferenceKeys limit,
 * so a failing step stops forcing retries once its cap is reached.
 */
var purchaseSuccessCount = 0
var purchaseFailCount = 0
var connectFailCount = 0
var productFailCount = 0
var loadFailCount = 0
/**
 * Holds the running reload coroutine; checkReloadData and isConnectedOrReload check isActive so
 * they don't start a new loop while one is running.
 */
var reloadJob: Job? = null
/**
 * Set true when a pass finds no network; a later successful config load either requests ads or
 * sets it back to false.
 */
val reloadLiveData = MutableLiveData<Boolean>()

private fun isReady(
    resultFirebase: ConfigLoadState?,
    resultBilling: PurchaseStatusHolder?
): Boolean {
  // A null billing holder gives false.
  return  resultFirebase == ConfigLoadState.LOAD_SUCCESS &&
          resultBilling?.productStatus() == LoadStatus.LOAD_PRODUCT_SUCCESS &&
          resultBilling.purchaseStatus() == LoadStatus.LOAD_PURCHASE_SUCCESS
}

fun BaseApplication.checkReloadData(context: Context) {
  Log.d("BaseApplication", "checkReloadData")
  // Leaves a running loop alone, so repeated calls from isConnectedOrReload don't stack
  // coroutines.
  if (reloadJob?.isActive == true) {
    return
  }

  reloadJob = CoroutineScope(Dispatchers.IO).launch {
    // Waits 5 s after a VerifyException and 10 s after anything else, then retries only when the
    // cause is an IOException; any other cause reaches catch after its delay and ends the loop.
    flowReloadData().retryWhen { cause, attempt ->
      when (cause) {
        is VerifyException -> delay(5000)
        else    -> delay(10000)
      }
      cause is IOException
    }.catch { cause: Throwable ->
      Log.d("BaseApplication", "FlowReloadData catch ${cause.message}")
    }.collect { result ->
      Log.d("BaseApplication", "FlowReloadData checkReloadData collect $result")
      // Cancels this coroutine so reloadJob no longer counts as active and a later call can start
      // a new loop; the lines below have no suspension point, so they still run.
      cancel()
      val billingResult = BaseApplication.instance.billingManager().billingResult().value
      // Re-reads the live billing state rather than the flow's snapshot.
      if (billingResult?.connectionStatus() == LoadStatus.CONNECTED &&
            billingResult?.purchaseStatus() == LoadStatus.LOAD_PURCHASE_SUCCESS &&
            billingResult?.productStatus() == LoadStatus.LOAD_PRODUCT_SUCCESS
          ){
          cancelNotification(context)
      }
    }
  }
}

fun BaseApplication.firstSetup(app : BaseApplication) {
  val job = CoroutineScope(Dispatchers.IO).launch {
   // Emits false at once, then true after getTimeoutSeconds one-second steps; for example, 30
   // gives true after about 30 s, and 0 or less emits true right after false.
   flow {
      emit(false)
      var secondsLeft = getTimeoutSeconds()
      while (secondsLeft > 0) {
        delay(1000)
        secondsLeft--
      }
      emit(true)
    }.collect {
      setupTimeoutLiveData().postValue(it)
    }
  }

  pendingSetupValue()?.let {
    initAppsFlyer(it)
  }

  BaseEventTrackingManager.initialize(app, Firebase.analytics, null, isDebugMode())

  // 이벤트 추적 관리자 초기화
  AdjustEventTrackingManager.initialize(
    app,
    getAnalyticsKey(),
    isDebugMode(),
    getPreferenceStore()?.getValues(),
    getEnvironment(),
    getAdjustIds()
  )

    // Uses "0" when the default flag is set; missing package info gives an empty string.
    val versionName = if(useDefaultVersionName()) "0" else getPackageInfoOrNull()?.versionName.orEmpty()
    setAppVersion(versionName)
  app.reloadRemoteConfig(false)
  app.initServices()


// 구매 정보 LiveData 옵저버
  reloadStateLiveData().addSource(
    purchaseStatusLiveData()
  ) { result ->
    if(isReady(result, billingManager().billingResult().value)) {
      // Mutates the current state object in place and reposts it; ready is set only once, and not
      // after the timeout has already marked restoring.
      val current = reloadStateLiveData().value ?: PurchaseFlowState()  // 기본 상태 확보
      if(!current.ready && !current.restoring) {
        // Stops the countdown so the timeout source cannot switch the state to restoring after
        // readiness.
        job.cancel()
        current.billingState = result
        current.stages = billingManager().billingResult().value ?: current.stages
        current.ready = true
        reloadStateLiveData().postValue(current)
      }
    }
  }
// 결제 결과 LiveData 옵저버
  reloadStateLiveData().addSource(
    billingManager().billingResult()
  ) { result ->
    if(isReady(purchaseStatusLiveData().value, result)) {
      // Runs on billing changes; either this source or the purchase-status one may be the first to
      // see both sides succeed.
      val current = reloadStateLiveData().value ?: PurchaseFlowState()  // 기본 상태 확보
      if(!current.ready && !current.restoring) {
        job.cancel()
        current.billingState = purchaseStatusLiveData().value ?: current.billingState
        current.stages = result
        current.ready = true
        reloadStateLiveData().postValue(current)
      }
    }
  }

  reloadStateLiveData().addSource(
    setupTimeoutLiveData()
  ) { result ->
      val current = reloadStateLiveData().value ?: PurchaseFlowState()  // 기본 상태 확보
      current.billingState = purchaseStatusLiveData().value ?: current.billingState
      current.stages = billingManager().billingResult().value ?: current.stages
      // The timeout matters only if readiness was not reached; restoring then stops both other
      // sources from setting ready.
      if(!current.ready) {
        if (result) {
          current.restoring = true
          reloadStateLiveData().postValue(current)
        }
      }
  }
  checkReloadData(app)
}
private fun BaseApplication.flowReloadData(): Flow<Boolean> = flow {
  Log.d("BaseApplication", "flowReloadData")
  // Snapshots are taken once per pass; the remote-config callback below uses this billingResult
  // even if billing changes later.
  val billingResult = billingManager().billingResult().value
  val configState = purchaseStatusLiveData().value
  val connected = isConnectedOrReload(this@flowReloadData)
  // When offline, the counters are reset so every step gets its full retry budget once the network
  // returns, and the 5 s delay applies.
  if (!connected ) {
    reloadLiveData.postValue(true)
    purchaseSuccessCount = 0
    purchaseFailCount = 0
    connectFailCount = 0
    productFailCount = 0
    loadFailCount = 0
    throw VerifyException()
  }
  if (configState == ConfigLoadState.START || configState == ConfigLoadState.LOAD_FAIL || configState == ConfigLoadState.LOAD_DEFAULT) {
    // The reload is asynchronous: this pass still fails with LoadException, while the callback
    // restarts or refreshes billing in the background once the config arrives.
    this@flowReloadData.reloadRemoteConfig(false) { success ->
      if (success) {
        if (reloadLiveData.value == true) {
          if (adsConsentManager()?.canRequestAds() ?: false) {
            adsConsentManager()?.loadAds()
          }
          else {
            reloadLiveData.value = false
          }
        }
        CoroutineScope(Dispatchers.IO).launch {
          if (billingResult?.connectionStatus() == LoadStatus.STOP || billingResult?.connectionStatus() == LoadStatus.CONNECT_FAIL){
            restartBillingManager()
            connectFailCount++
          }
          else {
            billingManager().refreshBilling()
          }
        }
      }
    }
      loadFailCount++
    throw LoadException()
  }
  if (configState == ConfigLoadState.LOAD_SUCCESS) {
    if (reloadLiveData.value == true) {
        if (adsConsentManager()?.canRequestAds() ?: false) {
          adsConsentManager()?.loadAds()
        }
      else {
        reloadLiveData.postValue(false)
      }
    }
    // Each billing step is retried up to maxRetryCount times. With a cap of 3,
    // restartBillingManager runs on three passes, each ending in an IOException and a 10 s wait;
    // after that the step is skipped.
    if ((billingResult?.connectionStatus() == LoadStatus.STOP || billingResult?.connectionStatus() == LoadStatus.CONNECT_FAIL) && connectFailCount < PreferenceKeys.maxRetryCount()) {
      restartBillingManager()
      connectFailCount++
      throw IOException()
    }
    if ((billingResult?.productStatus() == LoadStatus.LOAD_PRODUCT_FAIL || billingManager().skuDetails().value.isNullOrEmpty()) && productFailCount < PreferenceKeys.maxRetryCount()) {
      billingManager().queryProducts()
      productFailCount++
    }
    if (billingResult?.purchaseStatus() == LoadStatus.LOAD_PURCHASE_FAIL && purchaseFailCount < PreferenceKeys.maxRetryCount()) {
      billingManager().queryPurchases()
      purchaseFailCount++
    }
    // A loaded but unverified purchase is queried again, up to maxPurchaseReloadCount times.
    if(billingResult?.purchaseStatus() == LoadStatus.LOAD_PURCHASE_SUCCESS && purchaseSuccessCount < PreferenceKeys.maxPurchaseReloadCount() && !billingManager().isPurchaseVerified()){
      println("BaseApplication ${purchaseSuccessCount}")
      billingManager().queryPurchases()
      purchaseSuccessCount++
    }
  }
  // Each gate below throws while its condition is unmet and its counter is under the cap; once the
  // counters reach their caps, the gates stop blocking.
  if (configState != ConfigLoadState.LOAD_SUCCESS && loadFailCount < PreferenceKeys.maxRetryCount()) {
    throw IOException()
  }
  // With product ids configured, empty SKU details force a retry; with no ids, passes keep
  // retrying until both connectFailCount and productFailCount reach the cap.
  if (billingManager().productIds().isNotEmpty()) {
    if (billingManager().skuDetails().value.isNullOrEmpty())
      if ((connectFailCount < PreferenceKeys.maxRetryCount() || productFailCount < PreferenceKeys.maxRetryCount()) ) {
        throw IOException()
      }
  }
  else if ((connectFailCount < PreferenceKeys.maxRetryCount() || productFailCount < PreferenceKeys.maxRetryCount()) ) {
    throw IOException()
  }
  if ( purchaseSuccessCount < PreferenceKeys.maxPurchaseReloadCount() && !billingManager().isPurchaseVerified()) {
    throw PurchaseException()
  }
  if (billingResult?.purchaseStatus() != LoadStatus.LOAD_PURCHASE_SUCCESS && connectFailCount < PreferenceKeys.maxRetryCount() && purchaseFailCount < PreferenceKeys.maxRetryCount()) {
    throw IOException()
  }
  if (billingResult?.productStatus() != LoadStatus.LOAD_PRODUCT_SUCCESS && connectFailCount < PreferenceKeys.maxRetryCount() && productFailCount < PreferenceKeys.maxRetryCount()) {
    throw IOException()
  }
  // Reached only after every gate passes; checkReloadData then cancels its coroutine.
  emit(true)
}

fun isConnectedOrReload(context: Context?): Boolean {
  // A null context counts as offline.
  val connected = context != null && NetworkUtils.isNetworkConnected(context)
  if (!connected) {
    // When offline, starts a reload loop unless one is already running; when called from inside
    // flowReloadData the job is active, so nothing new starts.
    if (reloadJob?.isActive != true && context != null) {
      BaseApplication.instance.checkReloadData(
        context = context
    )
    }
  }
  return connected
}
