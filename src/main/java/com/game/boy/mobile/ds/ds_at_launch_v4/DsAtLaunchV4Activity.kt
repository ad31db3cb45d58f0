/*
 * Displays a store screen whose buttons are built from loaded SKU info, and starts purchases
 * through the injected BillingViewModel. setupView sets up the edge-to-edge window, wires the
 * links and reads the launch extras. It then starts a three-second timer that reveals the back
 * button, and observes purchases so that any non-empty list leaves the screen through back.
 * onSkuDetailsLoaded feeds bindSkus, which maps subscription and lifetime SKUs onto the promoted,
 * monthly and yearly views; every click goes through purchaseSku. Analytics events are posted on
 * every resume, on destroy and before each purchase attempt. The companion's launch stores a
 * purchased callback in a static field, and onPurchasesUpdated later invokes it.
 */
package com.game.boy.mobile.ds.ds_at_launch_v4

import android.annotation.SuppressLint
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
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.billing.ui.AdapterBase
import app.remoteconfig.AnalyticsScreen
import app.remoteconfig.DsCondition
import app.remoteconfig.ExperimentConfig
import app.billing.offerToken
import app.utils.ExitStoreEvent
import app.utils.FromScreen
import app.utils.OpenLinkEvent
import app.utils.setOnSafeClickListener
import app.utils.setVisible
import app.zennoto.trackEventWithParams
import app.ads.loadImage
import app.reload.openUrlChooser
import app.reload.toSpanned
import app.reload.dismissDialog
import app.subscription.setSubscriptionText
import app.tracking.Analytics
import app.tracking.BillingViewModel
import co.solvaza.library.objects.IAPItem
import co.solvaza.library.objects.SkuInfo
import co.solvaza.library.objects.StoreConfigItem
import co.solvaza.library.views.zennoTo.CommonZennoToActivity
import com.android.billingclient.api.Purchase
import com.game.boy.databinding.ActivityDsAtLaunchV4Binding
import com.game.boy.mobile.feature.dialog.DsErrorDialog
import store.ZennoToAdapter
import gba.game.emulator.metaverse.R
import org.koin.android.ext.android.inject
import unnamed.FeatureFlags

class DsAtLaunchV4Activity : CommonZennoToActivity<ActivityDsAtLaunchV4Binding>(
    ActivityDsAtLaunchV4Binding::class.java
) {
    /**
     * Koin injects this lazily. The same instance also serves as the store config and as the
     * source of the purchases LiveData.
     */
    private val billingViewModel by inject<BillingViewModel>()
    private val zennoToAdapter by lazy { ZennoToAdapter() }
    /**
     * Holds the first promoted SKU from the first non-empty showing list. It stays null if none is
     * promoted.
     */
    private var promotedSku: SkuInfo? = null
    /**
     * Read from the intent in setupView and passed to setupScreen on every resume.
     */
    private var isAutoShow = false

    /**
     * Stays empty when the extra is absent. It is compared against the lowercase DsCondition names
     * to decide whether ExitStoreEvent is posted, and it is attached to every analytics event.
     */
    private var dsCondition = ""
    private var extraInfo: Map<String, String> = emptyMap()

    private fun readIntentExtras() {
        isAutoShow = intent.getBooleanExtra("KEY_IS_AUTO_SHOW", false)
        dsCondition = intent.getStringExtra("KEY_DS_CONDITION").orEmpty()
        // If the extra is missing or is not a HashMap, the unchecked cast yields null and this
        // falls back to an empty map. Otherwise the entries are copied into a read-only map.
        extraInfo = (intent?.extras?.get("KEY_EXTRA_INFO") as? HashMap<String, String>)?.toMap() ?: emptyMap()
    }

    override fun createRecyclerAdapter(): AdapterBase<*> {
        // Returns the one lazily created adapter instance on every call.
        return zennoToAdapter
    }

    override fun getStoreName(): String {
        return StoreConfigItem.directStoreName()
    }

    override fun setupView(savedInstanceState: Bundle?) {
        // Exactly on API 26 the orientation is left unspecified; on every other version the screen
        // is locked to portrait.
        requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        window.navigationBarColor = Color.BLACK

        setupWindow()

        setupLinks()
        // This runs before the timer starts and before onResume, so dsCondition, isAutoShow and
        // extraInfo are already set when the back handlers and setupScreen read them.
        readIntentExtras()
        setupBackButton()
        autoShowTimer.start()

        observePurchases()
    }

    private fun setupWindow() {
        // On API 30 and above the platform call disables decor fitting; below that,
        // FLAG_LAYOUT_NO_LIMITS lets content extend under the system bars. The WindowCompat call
        // then applies the same setting through the compat path on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }

        WindowCompat.setDecorFitsSystemWindows(window, false)

        ViewCompat.setOnApplyWindowInsetsListener(viewbinding.root) { view, windowInsets ->
            applyWindowInsets(view, windowInsets)
        }
    }

    private fun applyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Requires the root's layout params to be MarginLayoutParams. Only the left, bottom and
        // right margins are set, so content still draws under the status bar. For example, a 48 px
        // navigation bar gives a bottomMargin of 48.
        val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.leftMargin = systemBars.left
        layoutParams.bottomMargin = systemBars.bottom
        layoutParams.rightMargin = systemBars.right
        view.layoutParams = layoutParams
        // Returning CONSUMED stops child views from also applying these insets.
        return WindowInsetsCompat.CONSUMED
    }

    private fun setupLinks() {
        val binding = viewbinding

        // Each of the three links posts OpenLinkEvent, opens a chooser for a link and title taken
        // from string resources, and then calls dismissDialog with this activity.
        binding.tvPrivacy.setOnSafeClickListener {
            Analytics.post(OpenLinkEvent)
            openUrlChooser(getString(R.string.policy_link), getString(R.string.policy_title))
            dismissDialog(this)
        }

        binding.tvTerm.setOnSafeClickListener {
            Analytics.post(OpenLinkEvent)
            openUrlChooser(getString(R.string.term_link), getString(R.string.term_title))
            dismissDialog(this)
        }

        binding.tvCancel.setOnSafeClickListener {
            Analytics.post(OpenLinkEvent)
            openUrlChooser(
                getString(R.string.management_subscription_link),
                getString(R.string.management_subscription_title)
            )
            dismissDialog(this)
        }

        binding.tvTermDescription.text = getString(R.string.subscription_term).toSpanned()
    }

    private fun setupBackButton() {
        viewbinding.ivBack.setOnSafeClickListener {
            onBackPressedDispatcher.onBackPressed()
            // Navigates back first and then posts ExitStoreEvent, unless the condition equals
            // "onboarding" or "at_launch", which are the lowercase enum names.
            if (dsCondition != DsCondition.ONBOARDING.name.lowercase() && dsCondition != DsCondition.AT_LAUNCH.name.lowercase()) {
                Analytics.post(ExitStoreEvent)
            }
        }
    }

    private fun observePurchases() {
        billingViewModel.purchases().observe(this) { purchases ->
            try {
                // Any non-empty purchase list closes the screen. Exceptions from the back dispatch
                // are printed and swallowed so the observer does not crash the activity.
                if (purchases.isNotEmpty()) {
                    onBackPressedDispatcher.onBackPressed()
                }
            } catch (e: RuntimeException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Built when the activity is constructed, started in setupView and cancelled in onDestroy.
     * With 3000 ms and a 1000 ms interval, onTick runs about three times and does nothing.
     */
    private val autoShowTimer = object : CountDownTimer(
        /* millisInFuture = */ 3000,
        /* countDownInterval = */ 1000
    ) {
        override fun onTick(millisUntilFinished: Long) {
            // Do nothing
        }

        override fun onFinish() {
            // launchWhenResumed holds the reveal until the activity is resumed. If the timer ends
            // while the screen is paused, the back button appears only after the user returns.
            this@DsAtLaunchV4Activity.lifecycleScope.launchWhenResumed {
                viewbinding.ivBack.setVisible()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Applies the same exit-event rule as the back icon.
        if (dsCondition != DsCondition.ONBOARDING.name.lowercase() && dsCondition != DsCondition.AT_LAUNCH.name.lowercase()) {
            Analytics.post(ExitStoreEvent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        trackEventWithParams(
            app.remoteconfig.Analytics.dsClose,
            mapOf(
                AnalyticsScreen.dsCondition to dsCondition
            )
        )
        // Cancelling here stops onFinish from running after the activity is destroyed.
        autoShowTimer.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from the billing flow or a link chooser logs another
        // impression.
        trackEventWithParams(
            app.remoteconfig.Analytics.dsImpr,
            mapOf(
                AnalyticsScreen.dsCondition to dsCondition
            )
        )
        // Both the screen name and the screen type use the class's simple name, and additionalInfo
        // is always empty.
        billingViewModel.setupScreen(
            screenName = DsAtLaunchV4Activity::class.java.simpleName,
            screenType = DsAtLaunchV4Activity::class.java.simpleName,
            isAutoShow = isAutoShow,
            dsCondition = dsCondition,
            additionalInfo = "",
            extraInfo = extraInfo
        )
    }

    override fun createStoreConfig(): BillingViewModel {
        return billingViewModel
    }

    override fun isLoadingEnabled(): Boolean {
        return true
    }

    override fun shouldShowPurchases(): Boolean {
        // Whether purchases are shown depends only on the FeatureFlags result.
        return FeatureFlags.isEnabled()
    }

    override fun onPurchasesUpdated(purchaseList: List<Purchase>) {
        if (purchaseList.isNotEmpty()) {
            // Invokes whatever callback the most recent launch call stored; by default this is a
            // no-op.
            purchasedCallback.invoke()
        }
    }

    /**
     * Ensures the promoted SKU is captured and the term text is set only once, on the first
     * non-empty showing list. bindSkus still runs on every call with the full list.
     */
    private var isSkuShown = false
    override fun onSkuDetailsLoaded(fullSkuDetail: List<SkuInfo>, showingSkuDetail: List<SkuInfo>) {
        if (!isSkuShown && showingSkuDetail.isNotEmpty()) {
            isSkuShown = true
            showingSkuDetail.find { it.isPromoted }?.let {
                promotedSku = it
            }
            viewbinding.tvTermDescription.setSubscriptionText(showingSkuDetail)
        }

        // Hiển thị danh sách SKU
        bindSkus(fullSkuDetail)
    }

    override fun getRecyclerView(): RecyclerView? {
        return null
    }

    override fun onLoadError() {
        // The dialog is skipped if the activity is already finishing or destroyed. Dismissing it
        // asks the view model to reload the SKU list.
        if (!isDestroyed && !isFinishing) {
            DsErrorDialog().apply {
                onDismiss = {
                    billingViewModel.reloadSkuList()
                }
            }.show(supportFragmentManager, DsErrorDialog::class.java.simpleName)
        }
    }

    private fun bindSkus(fullSkuDetail: List<SkuInfo>) {
        val binding = viewbinding

        // Mapping SKU với view
        fullSkuDetail.forEach { sku ->
            when (sku.sku.skuDetails.productType) {
                "subs" -> {
                    // A promoted subscription fills the buy button and its trial text.
                    // return@forEach then skips the title matching below, so a promoted SKU never
                    // fills the monthly or yearly card.
                    if (sku.isPromoted) {
                        // Configure the promoted buy button (trial or non-trial)
                        binding.tvTrial.setVisible()
                        binding.ivBuy.setVisible()

                        // The string resource is chosen by isTrial and formatted with the details'
                        // offerToken value.
                        binding.tvTrial.text = String.format(
                            this.getString(
                                if (sku.isTrial) R.string.trial_ds_at_launch_v4 else R.string.trial_ds_at_launch_v4_non_trial
                            ),
                            sku.sku.skuDetails.offerToken
                        )

                        binding.ivBuy.loadImage(
                            ContextCompat.getDrawable(
                                this,
                                if (sku.isTrial) R.drawable.img_btn_trial_ds_at_launch_v4_with_cancel else R.drawable.img_btn_ds_at_launch_v4
                            )
                        )

                        binding.ivBuy.setOnSafeClickListener {
                            purchaseSku(sku)
                        }
                        return@forEach
                    }

                    // The match is case-sensitive, so "monthly" does not match. A title containing
                    // both "Monthly" and "Yearly" fills both cards.
                    if (sku.iapItem?.title?.contains("Monthly") == true) {
                        binding.tvMonthlyTitle.text = sku.iapItem?.title
                        binding.tvMonthlyPrice.text = sku.sku.skuDetails.offerToken

                        // Adjust font size after price is set
                        binding.tvMonthlyPrice.post {
                            adjustMonthlyPrice(binding)
                        }

                        binding.rlMonthly.setVisible()
                        binding.rlMonthly.setOnSafeClickListener {
                            purchaseSku(sku)
                        }
                    }

                    if (sku.iapItem?.title?.contains("Yearly") == true) {
                        binding.tvYearlyTitle.text = sku.iapItem?.title
                        binding.tvYearlyPrice.text = sku.sku.skuDetails.offerToken
                        binding.tvYearlyFormat.text = sku.iapItem?.format

                        // Adjust font size after price is set
                        binding.tvYearlyPrice.post {
                            adjustYearlyPrice(binding)
                        }

                        binding.rlYearly.setVisible()
                        binding.rlYearly.setOnSafeClickListener {
                            purchaseSku(sku)
                        }
                    }
                }
            }
        }

        // Chỉ hiển thị cho lifetime
        fullSkuDetail.firstOrNull {
            // Runs after the subscription loop, so the first in-app item whose id contains
            // lowercase "lifetime" overwrites any yearly subscription already placed in the yearly
            // card, including its click handler. The yearly format text is left unchanged.
            it.sku.skuDetails.productType == "inapp" && it.iapItem?.item?.contains("lifetime") == true
        }?.let { sku ->
            // Replace Yearly button content with Lifetime info
            binding.tvYearlyTitle.text = sku.iapItem?.title
            binding.tvYearlyPrice.text = sku.sku.skuDetails.offerToken

            // Adjust font size after price is set
            binding.tvYearlyPrice.post {
                adjustYearlyPriceForLifetime(binding)
            }

            binding.rlYearly.setVisible()
            binding.rlYearly.setOnSafeClickListener {
                purchaseSku(sku)
            }
        }
    }

    private fun adjustMonthlyPrice(binding: ActivityDsAtLaunchV4Binding) {
        // When the price wraps to two or more lines, the text shrinks to 18 dp. Nothing restores
        // the earlier size, so the price stays at 18 dp on later binds.
        if (binding.tvMonthlyPrice.lineCount >= 2) {
            // Text wraps to 2 lines, reduce font size
            binding.tvMonthlyPrice.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 18f)
        }
    }

    private fun adjustYearlyPrice(binding: ActivityDsAtLaunchV4Binding) {
        if (binding.tvYearlyPrice.lineCount >= 2) {
            // Text wraps to 2 lines, reduce font size
            binding.tvYearlyPrice.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 18f)
        }
    }

    private fun adjustYearlyPriceForLifetime(binding: ActivityDsAtLaunchV4Binding) {
        if (binding.tvYearlyPrice.lineCount >= 2) {
            // Text wraps to 2 lines, reduce font size
            binding.tvYearlyPrice.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 18f)
        }
    }

    private fun purchaseSku(sku: SkuInfo) {
        // The logged item name is the product id with every "1" removed; for example, "monthly_1"
        // is logged as "monthly_".
        trackEventWithParams(
            app.remoteconfig.Analytics.dsItemClick,
            mapOf(
                AnalyticsScreen.itemName to sku.sku.skuDetails.productId.replace(
                    oldValue = "1",
                    newValue = ""
                ),
                AnalyticsScreen.dsCondition to dsCondition
            )
        )

        // Config items are parsed from the second component of the experiment's store config. They
        // are used to recognise lifetime product ids among existing purchases.
        val validItems = IAPItem.parseList(ExperimentConfig.itemStoreConfig.second.toString())
        val bundlePurchase =
            sku.sku.purchases?.filter { it.isAutoRenewing }
        when {
            // A SKU with no auto-renewing purchase goes through the subscription flow. Any other
            // SKU is bought with purchaseInApp by product id.
            bundlePurchase.isNullOrEmpty() -> {
                // Reads the current LiveData value without observing it; a null value counts as no
                // purchases.
                val purchases = billingViewModel.purchases().value.orEmpty()
                val hasLifetime = purchases.firstOrNull {
                    it.products.any { id ->
                        validItems.any { validItem ->
                            id == validItem.item && validItem.isLifetime
                        }
                    }
                }

                // If any existing purchase includes a product that the config marks as lifetime,
                // no purchase is started and no feedback is shown.
                if (hasLifetime != null) {
                    return // thoát, không mua tiếp
                }

                // Takes the first product of the first existing auto-renewing purchase. If there
                // is none, null is passed and the purchase goes ahead with no old product
                // attached.
                val oldSkuToken = purchases.firstOrNull { it.isAutoRenewing }
                    ?.products
                    ?.takeIf { it.isNotEmpty() }
                    ?.first()

                // Chưa có lifetime: mua, kèm sản phẩm cũ nếu có
                billingViewModel.purchaseSubscription(
                    activity = this,
                    sku = sku.sku,
                    oldSkuToken = oldSkuToken
                )
            }
            else -> {
                // This branch is taken when this SKU already has at least one auto-renewing
                // purchase of its own.
                billingViewModel.purchaseInApp(sku.sku.skuDetails.productId)
            }
        }
    }

    companion object {
        private val NoOpCallback: () -> Unit = {}
        private val DefaultPurchasedCallback: () -> Unit = {}
        /**
         * This is static, so it outlives the activity, and each launch call replaces the callback
         * for every instance.
         */
        var purchasedCallback: () -> Unit = NoOpCallback

        fun launch(
            context: Context?,
            isAtLaunch: Boolean,
            isAutoShow: Boolean,
            dsCondition: String,
            extraInfo: HashMap<String, String>,
            isNewTask: Boolean? = false,
            fromScreen: FromScreen? = null,
            purchasedCallBack: () -> Unit = DefaultPurchasedCallback
        ) {
            // The callback is stored even when context is null and nothing is launched.
            purchasedCallback = purchasedCallBack
            context?.let {
                CommonZennoToActivity.createIntent(
                    context,
                    DsAtLaunchV4Activity::class.java,
                    isAtLaunch,
                    isAutoShow,
                    dsCondition,
                    extraInfo
                ).apply {
                    // A null or false value adds no flag. A true value adds
                    // FLAG_ACTIVITY_NEW_TASK, which is needed when context is not an activity.
                    isNewTask?.let {
                        if (it) {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                    }
                    // The extra is put even when fromScreen is null.
                    putExtra("FROM_SCREEN", fromScreen)
                }.also {
                    context.startActivity(it)
                }
            }
        }
    }

    @SuppressLint("UseKtx")
    override fun attachBaseContext(newBase: Context?) {
        // Forcing fontScale to 1.0 keeps the system font size from resizing this layout. For
        // example, a scale of 1.3 is overridden to 1.0, while a scale of exactly 1.0 needs no
        // override.
        val config = Configuration(newBase?.resources?.configuration)
        if (config.fontScale != 1.0f) {
            config.fontScale = 1.0f
            // The override is applied before super.attachBaseContext, ahead of any resources being
            // created from this context.
            applyOverrideConfiguration(config)
        }
        super.attachBaseContext(newBase)
    }

}
