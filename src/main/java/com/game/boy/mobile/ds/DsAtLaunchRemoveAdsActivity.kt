/*
 * Shows a full-screen store offer and runs its purchase flow. The companion start logs an
 * impression and passes an auto-show flag, a condition string and an extra map as intent extras,
 * and it keeps the purchase callback in a static field. initView locks orientation, lays the
 * window edge to edge, wires the links, reads the extras, sizes the views, starts a 3-second timer
 * that reveals the back button and observes purchase results. The base class reports SKU details
 * to onSkuDetailsLoaded, which binds one lifetime SKU to the buy button. A click runs purchaseSku,
 * which buys directly, does nothing, or upgrades an owned auto-renewing subscription. A non-empty
 * purchase result closes the screen, and a load error shows a dialog whose dismissal reloads the
 * SKUs.
 */
package com.game.boy.mobile.ds

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import co.solvaza.library.objects.IAPItem
import co.solvaza.library.objects.SkuInfo
import co.solvaza.library.objects.StoreConfigItem
import co.solvaza.library.views.zennoTo.CommonZennoToActivity
import com.android.billingclient.api.Purchase
import com.game.boy.databinding.ActivityDsAtLaunchRemoveAdsBinding
import com.game.boy.mobile.feature.dialog.DsErrorDialog
import store.ZennoToAdapter
import app.reload.openUrlChooser
import app.reload.toSpanned
import app.reload.vibrate
import gba.game.emulator.metaverse.R
import app.tracking.Analytics
import app.tracking.BillingViewModel
import app.utils.setVisible
import app.zennoto.trackEventWithParams
import app.billing.offerToken
import app.remoteconfig.Analytics as DsEvents
import app.ads.ScreenSize
import app.subscription.setSubscriptionText
import org.koin.android.ext.android.inject
import app.remoteconfig.DsCondition
import app.remoteconfig.AnalyticsScreen
import app.remoteconfig.ExperimentConfig
import unnamed.FeatureFlags
import app.utils.ExitStoreEvent
import app.utils.FromScreen
import app.utils.OpenLinkEvent
import app.utils.setOnSafeClickListener

class DsAtLaunchRemoveAdsActivity : CommonZennoToActivity<ActivityDsAtLaunchRemoveAdsBinding>(
    ActivityDsAtLaunchRemoveAdsBinding::class.java
) {
    /**
     * Runs for 3000 ms with 1000 ms ticks. Ticks do nothing; only the finish has an effect.
     */
    private val countDownTimer = object : CountDownTimer(3000, 1000) {
        override fun onTick(millisUntilFinished: Long) {

        }

        override fun onFinish() {
            // If the timer ends while the screen is not resumed, the reveal waits until the screen
            // resumes.
            lifecycleScope.launchWhenResumed {
                viewbinding.ivBack.setVisible()
            }
        }
    }

    /**
     * These fields get their values from readIntentExtras. promoShown and promotedSku are set only
     * once, by the first non-empty SKU list.
     */
    private var isAutoShow = false
    private var dsCondition = ""
    private var extraInfo: Map<String, String> = mapOf()
    private var promoShown = false
    private var promotedSku: SkuInfo? = null

    private val viewModel: BillingViewModel by inject()
    private val adapter by lazy { ZennoToAdapter() }
    override fun createStoreConfig() = viewModel
    override fun getStoreName(): String = StoreConfigItem.directStoreName()
    override fun isLoadingEnabled(): Boolean = true
    override fun createRecyclerAdapter() = adapter
    override fun getRecyclerView(): RecyclerView? = null
    override fun shouldShowPurchases(): Boolean = FeatureFlags.isEnabled()

    companion object {
        // Shared by all instances. Each start call replaces it, so onPurchasesUpdated runs the
        // callback passed most recently.
        private var purchasedCallback: () -> Unit = {}
        fun start(
            context: Context?,
            isAtLaunch: Boolean,
            isAutoShow: Boolean,
            dsCondition: String,
            extraInfo: HashMap<String, String>,
            isNewTask: Boolean? = false,
            fromScreen: FromScreen? = null,
            purchasedCallBack: () -> Unit = {},
        ) {
            // This is assigned before the null check, so a null context still replaces the
            // callback.
            purchasedCallback = purchasedCallBack
            // With a null context, no event is tracked and no activity is started.
            context?.apply {
                trackEventWithParams(
                    DsEvents.dsImpr,
                    mapOf(
                        AnalyticsScreen.dsCondition to dsCondition,
                    )
                )
                val intent = Intent(context, DsAtLaunchRemoveAdsActivity::class.java)
                intent.putExtra("KEY_IS_AUTO_SHOW", isAutoShow)
                intent.putExtra("KEY_DS_CONDITION", dsCondition)
                intent.putExtra("KEY_EXTRA_INFO", extraInfo)
                startActivity(intent)
            }
        }

        // Sets the left, right and bottom margins to the system bar insets and leaves the top
        // margin alone. Returning CONSUMED stops the insets from reaching child views. The view's
        // layout params must be MarginLayoutParams, or the cast throws.
        private fun applyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams

            layoutParams.leftMargin = systemInsets.left
            layoutParams.bottomMargin = systemInsets.bottom
            layoutParams.rightMargin = systemInsets.right

            view.layoutParams = layoutParams
            return WindowInsetsCompat.CONSUMED
        }
    }

    override fun initView(bundle: Bundle?) {
        // API 26 alone leaves orientation unspecified; every other version is locked to portrait.
        requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        window.navigationBarColor = Color.BLACK
        setupWindow()

        setupLinks()
        readIntentExtras()
        setupViews()
        countDownTimer.start()
        observePurchases()
    }

    /**
     * This event is sent on every resume, on top of the one sent in start. A launch followed by
     * one pause and resume records three dsImpr events.
     */
    override fun onResume() {
        super.onResume()

        trackEventWithParams(
            DsEvents.dsImpr,
            mapOf(AnalyticsScreen.dsCondition to dsCondition),
        )

        viewModel.logStoreShown(
            this::class.java.simpleName,
            this::class.java.simpleName,
            isAutoShow,
            dsCondition,
            "",
            extraInfo
        )
    }

    /**
     * Only the first call with a non-empty showing list sets the promoted SKU and the term text.
     * Every call rebinds prices from the full list, and that sets a new buy listener each time.
     */
    override fun onSkuDetailsLoaded(fullSkuDetail: List<SkuInfo>, showingSkuDetail: List<SkuInfo>) {
        if (!promoShown && showingSkuDetail.isNotEmpty()) {
            promoShown = true
            showingSkuDetail.find { it.isPromoted }?.let { promotedSku = it }

            viewbinding.tvTermDescription.setSubscriptionText(showingSkuDetail)
        }
        bindSkuPrices(fullSkuDetail)
    }

    override fun onPurchasesUpdated(purchaseList: List<Purchase>) {
        // The callback runs for any non-empty list; the state of the purchases is not checked.
        if (purchaseList.isNotEmpty()) {
            purchasedCallback()
        }
    }

    override fun onLoadError() {
        // No dialog is shown once the activity is finishing or destroyed. Dismissing the dialog
        // reloads the SKU list, which leads to onSkuDetailsLoaded or to another onLoadError.
        if (!isDestroyed && !isFinishing) {
            DsErrorDialog().apply {
                onDismiss = {
                    viewModel.reloadSkuList()
                }
            }.show(supportFragmentManager, DsErrorDialog::class.java.simpleName)
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        val configuration = newBase?.resources?.configuration
        val newConfig = Configuration(configuration)
        // Forces the font scale to 1.0, so a system scale such as 1.3 does not resize this screen.
        // The override is applied before super.attachBaseContext runs.
        if (newConfig.fontScale != 1.0f) {
            newConfig.fontScale = 1.0f
            applyOverrideConfiguration(newConfig)
        }
        super.attachBaseContext(newBase)
    }

    private fun readIntentExtras() {
        isAutoShow = intent.getBooleanExtra("KEY_IS_AUTO_SHOW", false)
        dsCondition = intent.getStringExtra("KEY_DS_CONDITION") ?: ""
        // A missing extra, or one that is not a HashMap, gives an empty map. toMap copies the
        // value into a read-only map.
        extraInfo = (intent?.extras?.get("KEY_EXTRA_INFO") as? HashMap<String, String>)?.toMap()
            ?: mapOf()
    }

    private fun setupViews() {
        viewbinding.apply {
            ivBack.setOnSafeClickListener { onBackPressedDispatcher.onBackPressed() }

            val lp = ivCenter.layoutParams as ViewGroup.MarginLayoutParams
            // The image height is replaced with the value from ScreenSize.imageHeight.
            lp.height = ScreenSize.imageHeight()
            ivCenter.layoutParams = lp
        }

    }

    private fun purchaseSku(it: SkuInfo) {
        // Every "1" is removed from the product id before it is logged, so "pro_1year1" is sent as
        // "pro_year".
        trackEventWithParams(
            DsEvents.dsItemClick, mapOf(
                AnalyticsScreen.itemName to it.sku.skuDetails.productId.replace("1", ""),
                AnalyticsScreen.dsCondition to dsCondition
            )
        )

        // The remote list is used only to find out which owned products are lifetime items.
        val remoteList = IAPItem.parseList(ExperimentConfig.itemStoreConfig.second.toString())
        // The SKU already has flagged purchases: purchase it directly
        if (it.sku.purchases?.filter { it.isAutoRenewing }.isNullOrEmpty().not()) {
            viewModel.buyProduct(skuId = it.sku.skuDetails.productId)
            return
        }

        // Nothing to do when an owned purchase already covers a lifetime item
        val variants = viewModel.ownedPurchases.value ?: listOf()
        // Example: an owned purchase with products ["x"], and a remote item "x" marked lifetime,
        // ends the method without a purchase.
        val foundLifetimePurchase = variants.find { p ->
            remoteList.any { item ->
                p.products.any { it == item.item } && item.isLifetime
            }
        }

        if (foundLifetimePurchase != null) {
            return
        }

        // Only the first auto-renewing owned purchase is used, and only its first product id
        // becomes the old product to replace. With no such purchase, `oldSubProduct` is null.
        val foundAnyAckPurchase = variants.find { it.isAutoRenewing }
        val oldSkuId = foundAnyAckPurchase
            ?.products
            ?.takeIf { it.isNotEmpty() }
            ?.first()

        // oldSubProduct is null when there is no owned auto-renewing purchase.
        viewModel.upgradePurchase(
            activity = this@DsAtLaunchRemoveAdsActivity,
            skuPurchase = it.sku,
            oldSubProduct = oldSkuId
        )
    }

    private fun setupWindow() {
        // On API 30 and above the decor no longer fits the system windows; older versions use
        // FLAG_LAYOUT_NO_LIMITS instead. The WindowCompat call below sets decor fitting off on
        // every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }

        WindowCompat.setDecorFitsSystemWindows(window, false)
        val binding = viewbinding
        // Apply insets listener
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view: View?, insets ->
            applyWindowInsets(
                view!!,
                insets
            )
        }
    }

    private fun bindSkuPrices(skuList: List<SkuInfo>) {
        val binding = viewbinding
        // Takes the first SKU whose item name contains "lifetime4". SKUs with no iapItem are
        // skipped. With no match, the button is neither shown nor given a listener.
        val chosen = skuList.firstOrNull { it.iapItem?.item?.contains("lifetime4") == true }

        chosen?.let {
            binding.tvPrice.text = it.sku.skuDetails.offerToken
            binding.tvFormat.text = it.iapItem?.format
            binding.btnBuy.setVisible()
            binding.btnBuy.setOnSafeClickListener {
                purchaseSku(chosen)
            }
        }
    }

    private fun setupLinks() {
        viewbinding.apply {
            // The strings are read once, and the click listeners below capture them.
            val policyLink = getString(R.string.policy_link)
            val policyTitle = getString(R.string.policy_title)
            val termLink = getString(R.string.term_link)
            val termTitle = getString(R.string.term_title)

            tvPrivacy.setOnSafeClickListener {
                Analytics.post(OpenLinkEvent)
                openUrlChooser(policyLink, policyTitle)
                this@DsAtLaunchRemoveAdsActivity.vibrate()
            }
            tvTerm.setOnSafeClickListener {
                Analytics.post(OpenLinkEvent)
                openUrlChooser(termLink, termTitle)
                this@DsAtLaunchRemoveAdsActivity.vibrate()
            }

            val termDescription = getString(R.string.subscription_term)
            tvTermDescription.text = termDescription.toSpanned()
        }
    }

    private fun observePurchases() {
        // A non-empty result triggers a back press, and an empty one does nothing. Because of
        // return@observe, finish() is reached only when the try block throws.
        viewModel.purchaseResult.observe(this) {
            try {
                if (it.isNotEmpty()) {
                    onBackPressedDispatcher.onBackPressed()
                }
                return@observe
            } catch (e: RuntimeException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            finish()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The comparison is case-sensitive. An exit event is sent for every condition except the
        // exact lowercase names, so "ONBOARDING" in capitals still sends one.
        if (dsCondition != DsCondition.ONBOARDING.name.lowercase() && dsCondition != DsCondition.AT_LAUNCH.name.lowercase()) {
            Analytics.post(ExitStoreEvent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        trackEventWithParams(
            DsEvents.dsClose,
            mapOf(AnalyticsScreen.dsCondition to dsCondition),
        )

        // Cancelling the timer stops onFinish from running after the activity is destroyed.
        countDownTimer.cancel()
    }
}
