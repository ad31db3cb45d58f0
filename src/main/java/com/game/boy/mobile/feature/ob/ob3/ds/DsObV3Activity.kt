/*
 * Shows a purchase screen that lists store items in a RecyclerView and starts a billing flow when
 * one is tapped. It plugs into CommonZennoToActivity by returning its adapter, RecyclerView, store
 * name and BillingViewModel from overrides. The companion start() builds the launching intent, and
 * readIntentExtras() copies its extras into fields during initView. onResume reports the
 * impression and store display with those fields and wires row clicks to purchaseSku.
 * onSkuDetailsLoaded fills the trial text and selection once, and onPurchasesUpdated closes the
 * screen when purchases arrive.
 */
package com.game.boy.mobile.feature.ob.ob3.ds

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import app.billing.ui.AdapterBase
import co.solvaza.library.objects.IAPItem
import co.solvaza.library.objects.SkuInfo
import co.solvaza.library.objects.StoreConfigItem
import co.solvaza.library.views.zennoTo.CommonZennoToActivity
import com.android.billingclient.api.Purchase
import com.game.boy.databinding.ActivityDsObV3Binding
import app.utils.FromScreen
import app.utils.ScreenEvent
import app.utils.setOnSafeClickListener
import app.utils.setGone
import app.remoteconfig.AnalyticsScreen
import app.remoteconfig.Analytics as EventNames
import app.remoteconfig.ExperimentConfig
import app.tracking.Analytics
import app.tracking.BillingViewModel
import gba.game.emulator.metaverse.R
import app.reload.openUrlChooser
import app.reload.toSpanned
import app.reload.vibrate
import org.koin.android.ext.android.inject
import ui.zennoto2.DsObAdapter
import app.subscription.setSubscriptionText
import app.zennoto.trackEventWithParams
import app.reload.toStringMap
import unnamed.FeatureFlags

class DsObV3Activity : CommonZennoToActivity<ActivityDsObV3Binding>(ActivityDsObV3Binding::class.java) {

    /**
     * Koin supplies this instance, and createStoreConfig returns the same one, so store-shown
     * events, the purchase list and billing calls all go through one view model.
     */
    private val vm: BillingViewModel by inject()
    private val adapter by lazy { DsObAdapter() }
    private var isAutoShow = false
    private var dsCondition = ""
    private var extraInfo: Map<String, String> = emptyMap()
    /**
     * Guards onSkuDetailsLoaded so the selection and trial text are set from the first non-empty
     * result only.
     */
    private var isSkuLoaded = false

    /**
     * Pins fontScale to 1 so the system font-size setting does not resize this screen; the
     * override is applied only when the scale is not already 1.
     */
    override fun attachBaseContext(newBase: Context?) {
        val config = Configuration(newBase?.resources?.configuration)
        if (config.fontScale != 1f) {
            config.fontScale = 1f
            applyOverrideConfiguration(config)
        }
        super.attachBaseContext(newBase)
    }

    override fun initView(savedInstanceState: Bundle?) {
        // On API 26 exactly, the orientation is left unspecified; every other level locks the
        // screen to portrait.
        requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Posts the screen event only on a fresh start, not when the activity is recreated with
        // saved state.
        if (savedInstanceState == null) {
            Analytics.post(ScreenEvent.instance)
        }
        window.navigationBarColor = Color.BLACK
        setupWindow()
        val binding = viewbinding

        setupLinks()
        // Must run before onResume, which reads isAutoShow, dsCondition and extraInfo.
        readIntentExtras()
        binding.ivBack.setOnSafeClickListener {
            finish()
        }
        // The back button can close the screen for 3 seconds, then it is hidden.
        binding.ivBack.postDelayed({
            hideBackButton(binding)
        }, 3000)
    }


    override fun getRecyclerView(): RecyclerView
        = findViewById(R.id.rvDsOb)

    override fun shouldShowPurchases(): Boolean
        = FeatureFlags.isEnabled()

    override fun getStoreName(): String = StoreConfigItem.directStoreName()

    /**
     * Any non-empty update closes the screen; an empty list keeps it open.
     */
    override fun onPurchasesUpdated(purchaseList: List<Purchase>) {
        if (purchaseList.isNotEmpty()) {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from the billing flow or a link chooser logs
        // another impression.
        trackEventWithParams(
            EventNames.dsImpr,
            mapOf(
                AnalyticsScreen.dsCondition to dsCondition
            )
        )
        vm.onStoreShown(
            DsObV3Activity::class.java.simpleName,
            DsObV3Activity::class.java.simpleName,
            isAutoShow,
            dsCondition,
            "",
            extraInfo
        )
        // Re-registered on each resume; a tap first marks the row selected, then starts the
        // purchase for that item.
        adapter.setOnItemClick { index, item ->
            adapter.setSelectedPosition(index)
            purchaseSku(item)
        }
    }

    private fun setupLinks() {
        val binding = viewbinding
        binding.tvPrivacy.setOnSafeClickListener {
            this.openUrlChooser(getString(R.string.policy_link), getString(R.string.policy_title))
            this.vibrate()
        }

        binding.tvTerm.setOnSafeClickListener {
            this.openUrlChooser(getString(R.string.term_link), getString(R.string.term_title))
            this.vibrate()
        }

        binding.tvCancel.setOnSafeClickListener {
            this.openUrlChooser(
                getString(R.string.management_subscription_link),
                getString(R.string.management_subscription_title)
            )
            this.vibrate()
        }

        // onSkuDetailsLoaded later passes this same view to setSubscriptionText.
        binding.tvTermDescription.text = Html.fromHtml(
            getString(R.string.subscription_term),
            Html.FROM_HTML_MODE_LEGACY
        )
    }

    private fun readIntentExtras() {
        // Missing extras fall back to false, an empty string and an empty map; a KEY_EXTRA_INFO
        // value that is not a HashMap also gives an empty map.
        isAutoShow = intent.getBooleanExtra("KEY_IS_AUTO_SHOW", false)
        dsCondition = intent.getStringExtra("KEY_DS_CONDITION").orEmpty()
        extraInfo = ((intent?.extras?.get("KEY_EXTRA_INFO")) as? HashMap<String, String>)?.toStringMap() ?: emptyMap()
    }


    override fun createRecyclerAdapter(): AdapterBase<*> {
        return adapter
    }

    override fun isLoadingEnabled(): Boolean
        = true

    override fun createStoreConfig(): BillingViewModel {
        return vm
    }

    /**
     * With no auto-renewing purchase on the tapped item, a billing flow starts unless a lifetime
     * item is already owned; otherwise purchaseProduct is called with the item's productId.
     */
    private fun purchaseSku(sku: SkuInfo) {
        // Lifetime items come from the second value of the experiment store config, parsed as a
        // list.
        val lifetimeItems = IAPItem.parseList(ExperimentConfig.itemStoreConfig.second.toString())
        val grantedSkus = sku.sku.purchases?.filter { it.isAutoRenewing } ?: emptyList()
        if (grantedSkus.isNullOrEmpty()) {
            val purchases = vm.purchases.value ?: emptyList()
            // A purchase that already owns a lifetime item blocks a new billing flow
            val hasLifetime = purchases.any { purchase ->
                lifetimeItems.any { purchase.products.any { id -> id == it.item } && it.isLifetime }
            }

            if (!hasLifetime) {
                // The value passed as token is the first product id of the first auto-renewing
                // purchase, or null if none. Example: owning ["monthly"] and tapping a yearly item
                // passes "monthly".
                val token = purchases.firstOrNull { it.isAutoRenewing }?.products?.takeIf { it.isNotEmpty() }?.first()
                vm.launchBillingFlow(
                    this,
                    sku.sku,
                    token
                )
            }
        } else {
            vm.purchaseProduct(sku.sku.skuDetails.productId)
        }
    }

    override fun onSkuDetailsLoaded(
        fullSkuDetail: List<SkuInfo>,
        showingSkuDetail: List<SkuInfo>
    ) {
        if (!isSkuLoaded && showingSkuDetail.isNotEmpty()) {
            isSkuLoaded = true
            // indexOf(null) gives -1 when no item is promoted. Example: [A, B promoted, C] gives
            // 1; with none promoted, -1 is passed to setSelectedPosition and the trial text is
            // left as is.
            val promotedIndex = showingSkuDetail.indexOf(showingSkuDetail.firstOrNull { it.isPromoted })
            val showingSku = showingSkuDetail.firstOrNull { it.isPromoted }
            if (showingSku != null) {
                // Chooses the trial or non-trial string and formats it with the promoted item's
                // price.
                viewbinding.tvTrial.text = getString(
                    if (showingSku.isTrial) R.string.text_ds_ob_v3_trial else R.string.text_ds_ob_v3_none_trial,
                    showingSku.formattedPrice
                ).toSpanned()
            }
            adapter.setSelectedPosition(promotedIndex)
            viewbinding.tvTermDescription.setSubscriptionText(showingSkuDetail)
        }
    }

    private fun setupWindow() {
        // API 30 and above use setDecorFitsSystemWindows(false); older levels set
        // FLAG_LAYOUT_IN_SCREEN, so in both cases the layout extends under the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            )
        }
        // Only left, right and bottom insets become margins on the root, so content still reaches
        // under the status bar; returning CONSUMED stops child views from receiving the insets.
        ViewCompat.setOnApplyWindowInsetsListener(viewbinding.root) { view: View, windowInsets: WindowInsetsCompat ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Assumes the root's layout params are MarginLayoutParams; any other type makes this
            // cast throw.
            val mlp = view.layoutParams as ViewGroup.MarginLayoutParams
            mlp.leftMargin = insets.left
            mlp.bottomMargin = insets.bottom
            mlp.rightMargin = insets.right
            view.layoutParams = mlp
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun hideBackButton(binding: ActivityDsObV3Binding) {
        binding.ivBack.setGone()
    }

    companion object {
        /**
         * A null context does nothing. Only isNewTask == true adds FLAG_ACTIVITY_NEW_TASK; null
         * and false do not. fromScreen is stored under the FROM_SCREEN extra.
         */
        fun start(
            context: Context?,
            isAtLaunch: Boolean,
            isAutoShow: Boolean,
            dsCondition: String,
            extraInfo: HashMap<String, String>,
            isNewTask: Boolean?,
            fromScreen: FromScreen?
        ) {
            context?.let {
                val intent = CommonZennoToActivity.createIntent(
                    it, DsObV3Activity::class.java,
                    isAtLaunch = isAtLaunch,
                    isAutoShow = isAutoShow,
                    dsCondition = dsCondition,
                    extraInfo = extraInfo
                )
                if (isNewTask == true) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                intent.putExtra("FROM_SCREEN", fromScreen)
                it.startActivity(intent)
            }
        }
    }

}
