package app.reload

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import app.tracking.AdjustEventTrackingManager
import app.core.AnalyticsManager
import app.tracking.EventTracker
import app.core.PurchaseStatus
import app.model.LoadException
import app.model.LoadStatus
import app.model.PurchaseException
import app.model.PurchaseStatusHolder
import app.model.ReloadState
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
import app.billing.BillingManager
import app.config.PreferenceKeys
import app.base.BaseApplication
import java.io.IOException

var purchaseSuccessCount = 0
var purchaseFailCount = 0
var connectFailCount = 0
var productFailCount = 0
var loadFailCount = 0
var reloadJob: Job? = null
val reloadLiveData = MutableLiveData<Boolean>()

private fun isReady(
    resultFirebase: PurchaseStatus?,
    resultBilling: PurchaseStatusHolder?
): Boolean {
  // Ready only when remote config, products and purchases all report success; a null billing
  // result is never ready.
  return  resultFirebase == PurchaseStatus.LOAD_SUCCESS &&
          resultBilling?.productStatus() == LoadStatus.LOAD_PRODUCT_SUCCESS &&
          resultBilling.purchaseStatus() == LoadStatus.LOAD_PURCHASE_SUCCESS
}

fun BaseApplication.checkReloadData(context: Context) {
  Log.d("BaseApplication", "checkReloadData")
  // At most one reload job runs at a time; a call while the job is active returns at once.
  if (reloadJob?.isActive == true) {
    return
  }

  reloadJob = CoroutineScope(Dispatchers.b()).launch {
    // The delay runs before the retry decision, so even a final non-retryable failure waits 5 or
    // 10 seconds before reaching catch.
    flowReloadData().retryWhen { cause, attempt ->
      when (cause) {
        is VerifyException -> delay(5000)
        else    -> delay(10000)
      }
      // Only IOException restarts the flow; VerifyException, LoadException and PurchaseException
      // still wait out their delay, then stop the job through catch without emitting.
      cause is IOException
    }.catch { cause: Throwable ->
      Log.d("BaseApplication", "FlowReloadData catch ${cause.message}")
    }.collect { result ->
      Log.d("BaseApplication", "FlowReloadData checkReloadData collect $result")
      // A single successful emission ends the whole reload job; a later checkReloadData call is
      // needed to start another one.
      cancel()
      val u = BaseApplication.getInstance().billingViewModel().billingResult().value
      if (u?.connectionStatus() == LoadStatus.CONNECTED &&
            u?.purchaseStatus() == LoadStatus.LOAD_PURCHASE_SUCCESS &&
            u?.productStatus() == LoadStatus.LOAD_PRODUCT_SUCCESS
          ){
          cancelNotification(context)
      }
    }
  }
}

fun BaseApplication.firstSetup(app : BaseApplication) {
  val job = CoroutineScope(Dispatchers.b()).launch {
   flow {
      emit(false)
      // Counts down one second per step, so a value of 30 emits true after about 30 seconds; zero
      // or less emits true at once.
      var n = setupTimeoutSeconds()
      while (n > 0) {
        delay(1000)
        n--
      }
      emit(true)
    }.collect {
      setupTimeoutLiveData().m(it)
    }
  }

  pendingSetupValue()?.let {
    applySetupValue(it)
  }

  AnalyticsManager.initialize(app, Firebase.analytics, null, isDebugMode())

  // 이벤트 추적 관리자 초기화
  AdjustEventTrackingManager.initialize(
    app,
    trackingAppToken(),
    isDebugMode(),
    trackingConfig()?.key(),
    trackingOptions(),
    trackingCallback()
  )

  remoteDataSource().load()
    val versionName = if(useDefaultVersionName()) "0" else getPackageInfoCompat(this)?.versionName.orEmpty()
    EventTracker.setAppVersion(versionName)
  app.initRemoteConfig(false)
  app.initServices()


// 구매 정보 LiveData 옵저버
  reloadStateLiveData().addSource(
    purchaseStatusLiveData()
  ) { result ->
    if(isReady(result, billingViewModel().billingResult().value)) {
      val current = reloadStateLiveData().value ?: ReloadState()  // 기본 상태 확보
      if(!current.isLoaded() && !current.isTimeout()) {
        // Stops the timeout countdown so a late timeout cannot mark an already loaded state.
        job.cancel()
        current.setPurchaseStatus(result)
        current.setBillingResult(billingViewModel().billingResult().value)
        current.setLoaded(true)
        reloadStateLiveData().m(current)
      }
    }
  }
// 결제 결과 LiveData 옵저버
  reloadStateLiveData().addSource(
    billingViewModel().billingResult()
  ) { result ->
    if(isReady(purchaseStatusLiveData().value, result)) {
      val current = reloadStateLiveData().value ?: ReloadState()  // 기본 상태 확보
      if(!current.isLoaded() && !current.isTimeout()) {
        job.cancel()
        current.setPurchaseStatus(purchaseStatusLiveData().value)
        current.setBillingResult(result)
        current.setLoaded(true)
        reloadStateLiveData().m(current)
      }
    }
  }

  reloadStateLiveData().addSource(
    setupTimeoutLiveData()
  ) { result ->
      val current = reloadStateLiveData().value ?: ReloadState()  // 기본 상태 확보
      current.setPurchaseStatus(purchaseStatusLiveData().value)
      current.setBillingResult(billingViewModel().billingResult().value)
      // Once loaded, a later timeout value never sets the timeout flag, although the status fields
      // above are still refreshed.
      if(!current.isLoaded()) {
        if (result) {
          current.setTimeout(true)
          reloadStateLiveData().m(current)
        }
      }
  }
  checkReloadData(app)
}
private fun BaseApplication.flowReloadData(): Flow<Boolean> = flow {
  Log.d("BaseApplication", "flowReloadData")
  val u = billingViewModel().billingResult().value
  val p0 = purchaseStatusLiveData().value
  val t = isConnectedOrReload(this@flowReloadData)
  // When billing is not connected, every retry counter is reset so a later connected pass gets the
  // full retry budget again.
  if (!t ) {
    reloadLiveData.m(true)
    purchaseSuccessCount = 0
    purchaseFailCount = 0
    connectFailCount = 0
    productFailCount = 0
    loadFailCount = 0
    // VerifyException is not retried, so this pass ends here; isConnectedOrReload cannot start a
    // new job while this one is still active.
    throw VerifyException()
  }
  if (p0 == PurchaseStatus.START || p0 == PurchaseStatus.LOAD_FAIL || p0 == PurchaseStatus.LOAD_DEFAULT) {
    // The remote config fetch is asynchronous; the LoadException below is thrown before its
    // callback runs, and the billing restart happens later on its own coroutine.
    this@flowReloadData.fetchRemoteConfig(false) { success ->
      if (success) {
        if (reloadLiveData.value == true) {
          if (adsConsentManager()?.canRequestAds() ?: false) {
            adsConsentManager()?.loadAds()
          }
          else {
            reloadLiveData.o(false)
          }
        }
        CoroutineScope(Dispatchers.b()).launch {
          if (u?.connectionStatus() == LoadStatus.STOP || u?.connectionStatus() == LoadStatus.CONNECT_FAIL){
            billingViewModel().endConnection()
            billingViewModel().startConnection(subscriptionSkus(), inAppSkus())
            connectFailCount++
          }
          else {
            billingViewModel().refreshBilling()
          }
        }
      }
    }
      // Counted on every non-ready status pass; once it reaches the maximum retry count, the check
      // below stops forcing retries for an unfinished load.
      loadFailCount++
    throw LoadException()
  }
  if (p0 == PurchaseStatus.LOAD_SUCCESS) {
    if (reloadLiveData.value == true) {
        if (adsConsentManager()?.canRequestAds() ?: false) {
          adsConsentManager()?.loadAds()
        }
      else {
        reloadLiveData.m(false)
      }
    }
    // Reconnect attempts are capped by connectFailCount; each attempt throws IOException so the
    // next pass reads the new connection status after the 10 second delay.
    if ((u?.connectionStatus() == LoadStatus.STOP || u?.connectionStatus() == LoadStatus.CONNECT_FAIL) && connectFailCount < PreferenceKeys.maxRetryCount()) {
      billingViewModel().endConnection()
      billingViewModel().startConnection(subscriptionSkus(), inAppSkus())
      connectFailCount++
      throw IOException()
    }
    if ((u?.productStatus() == LoadStatus.LOAD_PRODUCT_FAIL || billingViewModel().skuDetails().value.isNullOrEmpty()) && productFailCount < PreferenceKeys.maxRetryCount()) {
      billingViewModel().queryProducts()
      productFailCount++
    }
    if (u?.purchaseStatus() == LoadStatus.LOAD_PURCHASE_FAIL && purchaseFailCount < PreferenceKeys.maxRetryCount()) {
      billingViewModel().queryPurchases()
      purchaseFailCount++
    }
    // A loaded purchase that is still unverified is re-queried up to maxPurchaseReloadCount times,
    // separately from the failure counters.
    if(u?.purchaseStatus() == LoadStatus.LOAD_PURCHASE_SUCCESS && purchaseSuccessCount < PreferenceKeys.maxPurchaseReloadCount() && !billingViewModel().isPurchaseVerified()){
      println("BaseApplication ${purchaseSuccessCount}")
      billingViewModel().queryPurchases()
      purchaseSuccessCount++
    }
  }
  if (p0 != PurchaseStatus.LOAD_SUCCESS && loadFailCount < PreferenceKeys.maxRetryCount()) {
    throw IOException()
  }
  // Either branch keeps retrying while either the connect or the product counter is below the
  // maximum; with product ids present, this happens only while product details are still empty.
  if (billingViewModel().productIds().isNotEmpty()) {
    if (billingViewModel().skuDetails().value.isNullOrEmpty())
      if ((connectFailCount < PreferenceKeys.maxRetryCount() || productFailCount < PreferenceKeys.maxRetryCount()) ) {
        throw IOException()
      }
  }
  else if ((connectFailCount < PreferenceKeys.maxRetryCount() || productFailCount < PreferenceKeys.maxRetryCount()) ) {
    throw IOException()
  }
  if ( purchaseSuccessCount < PreferenceKeys.maxPurchaseReloadCount() && !billingViewModel().isPurchaseVerified()) {
    // PurchaseException is not retried, so an unverified purchase ends the job after one wait
    // instead of looping.
    throw PurchaseException()
  }
  if (u?.purchaseStatus() != LoadStatus.LOAD_PURCHASE_SUCCESS && connectFailCount < PreferenceKeys.maxRetryCount() && purchaseFailCount < PreferenceKeys.maxRetryCount()) {
    throw IOException()
  }
  if (u?.productStatus() != LoadStatus.LOAD_PRODUCT_SUCCESS && connectFailCount < PreferenceKeys.maxRetryCount() && productFailCount < PreferenceKeys.maxRetryCount()) {
    throw IOException()
  }
  emit(true)
}

/**
 * Returns the current connection state, and when it is false also starts a reload job if none is
 * running.
 */
fun isConnectedOrReload(context: Context?): Boolean {
  val c = BillingManager.isConnected(context)
  if (!c) {
    if (reloadJob?.isActive != true && context != null) {
      BaseApplication.getInstance().checkReloadData(
        context = context
    )
    }
  }
  return c
}
