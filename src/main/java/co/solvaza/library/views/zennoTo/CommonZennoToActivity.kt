/*
 * Base activity for a store screen. onCreate may log a launch event, may show a loading dialog
 * until SKU details arrive, reads the intent extras, logs an impression event and then builds a
 * StoreHelper subclass that forwards purchase and SKU-detail results to the abstract hooks. Extras
 * must be loaded before the delegate is built and before reportAutoShowEvent, because both use
 * them. onDestroy logs a close event and the helper's store event. The loading dialog is kept as a
 * maintained fragment and recreated on demand by getFragment.
 */
package co.solvaza.library.views.zennoTo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import app.base.BaseApplication
import co.solvaza.library.objects.SkuInfo
import co.solvaza.library.objects.StoreConfigItem
import co.solvaza.library.views.base.CommonBaseActivity
import co.solvaza.library.views.customs.LoadingDSDialog
import com.android.billingclient.api.Purchase
import app.billing2.DsCloseEvent
import app.billing2.DsImpEvent
import app.billing2.RemoteConfigLoadedEvent
import app.billing2.SkuDetailItem
import app.reload.checkReloadData
import app.reload.dismissDialog
import app.reload.logMessage
import app.reload.showWarningDialog
import app.tracking.BillingViewModel
import app.tracking.logEvent
import app.tracking.PreferenceStore
import tracking.StoreHelper
import app.billing.ui.AdapterBase

abstract class CommonZennoToActivity<T : ViewBinding>(clazz: Class<T>) : CommonBaseActivity<T>(clazz) {
    /**
     * Null until onCreate reads the intent, then false when the extra is missing.
     */
    var atLaunch: Boolean? = null
    private var isAutoShow: Boolean = false

    var storeHelper: StoreHelper? = null

    /**
     * When the intent carries no condition this stays null and no impression or close events are
     * logged.
     */
    private var dsCondition: String? = null
    private var extraInfo: Map<String, String> = emptyMap()

    abstract fun createStoreConfig(): BillingViewModel
    abstract fun createRecyclerAdapter(): AdapterBase<*>?
    abstract fun getRecyclerView(): RecyclerView?
    abstract fun shouldShowPurchases(): Boolean
    abstract fun onPurchasesUpdated(purchases: List<Purchase>)
    abstract fun onSkuDetailsLoaded(
        fullSkuDetails: List<SkuInfo>,
        showingSkuDetails: List<SkuInfo>,
    )

    open fun getStoreName(): String = StoreConfigItem.getDefaultStoreName()

    open fun getScreenName(): String = this::class.java.simpleName

    open fun isLoadingEnabled(): Boolean = false

    /**
     * Only these two callbacks are redirected to the owner's abstract hooks; the rest comes from
     * StoreHelper.
     */
    private class ZennoToDelegate(
        private val owner: CommonZennoToActivity<*>,
        adapter: AdapterBase<*>,
        storeConfig: BillingViewModel,
        shouldShowPurchaseItems: Boolean,
        storeName: String,
        recycler: RecyclerView?,
        clsName: String,
        screenName: String,
        autoShow: Boolean,
        dsCondition: String,
        dsImpTrackingInfo: Map<String, String>,
    ) : StoreHelper(
        owner,
        storeConfig,
        adapter,
        shouldShowPurchaseItems,
        storeName,
        recycler,
        clsName,
        screenName,
        autoShow,
        dsCondition,
        dsImpTrackingInfo,
    ) {
        override fun handlePurchases(purchaseList: List<Purchase>) {
            owner.onPurchasesUpdated(purchaseList)
        }

        override fun handleSkuDetails(
            fullSkuDetails: List<SkuInfo>,
            showingSkuDetails: List<SkuInfo>,
        ) {
            owner.onSkuDetailsLoaded(fullSkuDetails, showingSkuDetails)
        }
    }

    /**
     * isClose false keeps the activity open. isClose true finishes it only when no SKU details
     * have loaded, so a failed load closes the screen while a successful one stays.
     */
    open fun dismissLoadingAndClose(isClose: Boolean = true) {
        if (this.isDestroyed || this.isFinishing) {
            return
        }
        // Both the tagged instance and the held instance are dismissed, since they may be
        // different objects after getFragment recreated one.
        supportFragmentManager.findFragmentByTag(LoadingDSDialog.TAG)?.let { f ->
            (f as LoadingDSDialog).dismissAllowingStateLoss()
        }

        val frag: LoadingDSDialog? = getFragment()

        if (frag != null) {
            frag.dismiss()
        }

        dismissDialog(this)
        if (isClose) {
            val data = BaseApplication.instance.billingManager().skuDetailsLiveData.value
            if (data == null || data.isEmpty()) {
                finish()
            }
        }
    }

    /**
     * On timeout a warning is shown, and confirming it runs dismissLoadingAndClose(), which
     * finishes the activity if the data is still empty.
     */
    open fun onLoadError() {
        if (this.isDestroyed || this.isFinishing) {
            return
        }
        showWarningDialog(this) {
            dismissLoadingAndClose()
        }
    }

    fun observeAndShowLoading() {
        if (!isLoadingEnabled()) return

        val data = BaseApplication.instance.billingManager().skuDetailsLiveData.value
        // The dialog is shown only when no SKU details are cached yet; otherwise this method does
        // nothing.
        if (data == null || data.isEmpty()) {
            val creator: () -> Fragment = { LoadingDSDialog() }
            addMaintainedFragment(LoadingDSDialog::class.java.simpleName, null, creator)
            // The observer is bound to this activity's lifecycle; the first non-empty list closes
            // the dialog with isClose false, so the screen stays.
            BaseApplication.instance.billingManager().skuDetailsLiveData.observe(this) { list: List<SkuDetailItem> ->
                if (list.isNotEmpty()) {
                    if (supportFragmentManager.findFragmentByTag(LoadingDSDialog.TAG) != null) {
                        if (!isDestroyed && !isFinishing) {
                            dismissLoadingAndClose(false)
                        }
                    }
                }
            }
            // Any dialog still registered under the tag is dismissed before a new one is shown, so
            // only one is visible at a time.
            getFragment()?.let { dialog ->
                supportFragmentManager.findFragmentByTag(LoadingDSDialog.TAG)?.let {
                    (it as LoadingDSDialog).dismiss()
                }
                // Trace: a timeout gives true, then onLoadError; the close button or back gives
                // false, then dismissLoadingAndClose(), which may finish the activity.
                dialog.setOnResultListener { isTimeout ->
                    if (isTimeout) {
                        onLoadError()
                    } else {
                        dismissLoadingAndClose()
                    }
                }
                dialog.show(supportFragmentManager, LoadingDSDialog.TAG)
                BaseApplication.instance.checkReloadData(this@CommonZennoToActivity)
            }
        }
    }

    /**
     * Created on first access, which in onCreate happens only for launch-time starts.
     */
    val manager: PreferenceStore by lazy { PreferenceStore(this) }

    private fun loadIntentExtras() {
        atLaunch = intent.getBooleanExtra(KEY_AT_LAUNCH, false)
        isAutoShow = intent.getBooleanExtra(KEY_IS_AUTO_SHOW, false)
        dsCondition = intent.getStringExtra(KEY_DS_CONDITION)
        val extras = intent?.extras
        // A missing or non-HashMap extra falls back to an empty map instead of failing.
        val extraDataMap = (extras?.get(KEY_EXTRA_INFO) as? HashMap<String, String>)?.toMap()
        extraInfo = extraDataMap ?: emptyMap()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent.getBooleanExtra(KEY_AT_LAUNCH, false)) {
            logEvent(RemoteConfigLoadedEvent(manager.shouldSkipSplash()))
        }
        try {
            // Failures while showing the loading dialog are printed and do not stop the store
            // setup below.
            observeAndShowLoading()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        this.loadIntentExtras()
        this.reportAutoShowEvent()

        // With a null adapter no helper is created, and reportStoreEvent later logs nothing.
        createRecyclerAdapter()?.also { recyclerAdapter ->
            val storeConfig = createStoreConfig()
            val shouldShowPurchaseItems = shouldShowPurchases()
            val storeName = getStoreName()
            val recycler = getRecyclerView()
            recycler?.isNestedScrollingEnabled = false
            val screenName = getScreenName()

            storeHelper =
                ZennoToDelegate(
                    this,
                    recyclerAdapter,
                    storeConfig,
                    shouldShowPurchaseItems,
                    storeName,
                    recycler,
                    this@CommonZennoToActivity.javaClass.simpleName,
                    screenName,
                    isAutoShow,
                    dsCondition ?: "",
                    extraInfo,
                )
            // setup runs right after construction, once all hook values have been gathered.
            storeHelper!!.setup()
        }
    }

    override fun onDestroy() {
        // Events are logged before super.onDestroy, while the helper and extras are still set.
        this.reportLaunchEvent()
        this.reportStoreEvent()
        super.onDestroy()
    }

    fun reportLaunchEvent() {
        dsCondition?.let { condition ->
            val event = DsCloseEvent(condition, extraInfo)
            logMessage(event.toString())
            logEvent(event)
        }
    }

    fun reportAutoShowEvent() {
        dsCondition?.let { condition ->
            val event = DsImpEvent(condition, extraInfo)
            logMessage(event.toString())
            logEvent(event)
        }
    }

    fun reportStoreEvent() {
        val event = storeHelper?.buildStoreEvent()
        event?.let {
            logEvent(it)
        }
    }

    companion object {
        protected const val KEY_AT_LAUNCH = "KEY_AT_LAUNCH"
        protected const val KEY_IS_AUTO_SHOW = "KEY_IS_AUTO_SHOW"
        protected const val KEY_DS_CONDITION = "KEY_DS_CONDITION"

        const val KEY_EXTRA_INFO = "KEY_EXTRA_INFO"

        /**
         * extraInfo is passed as a HashMap, the type loadIntentExtras casts back to; any other map
         * type would be read as empty.
         */
        fun createIntent(
            context: Context,
            destClass: Class<*>,
            isAtLaunch: Boolean,
            isAutoShow: Boolean,
            dsCondition: String,
            extraInfo: HashMap<String, String>,
        ): Intent {
            val intent = Intent(context, destClass)
            intent.putExtra(KEY_AT_LAUNCH, isAtLaunch)
            intent.putExtra(KEY_IS_AUTO_SHOW, isAutoShow)
            intent.putExtra(KEY_DS_CONDITION, dsCondition)
            intent.putExtra(KEY_EXTRA_INFO, extraInfo)
            return intent
        }
    }

    // Recreates the held loading dialog when it is missing or being removed.
    private fun getFragment(): LoadingDSDialog? {
        // The key is the class simple name, the same string registered in observeAndShowLoading.
        // It is null when that method never ran, and callers then skip the dialog.
        val holder = maintainFragmentList[LoadingDSDialog::class.java.simpleName]
        if (holder != null) {
            if (holder.fragment == null) {
                holder.fragment = holder.creator.invoke()
            } else if (holder.fragment?.isRemoving == true) {
                holder.fragment = holder.creator.invoke()
            }
            return holder.fragment as? LoadingDSDialog
        }
        return null
    }
}
