/*
 * Builds a purchase screen that lists store products in the order a store configuration names
 * them. Tapping a product launches the billing flow, or opens subscription management when the
 * product already auto-renews. Buying is disabled when an owned purchase matches the product
 * keyword. initView wires the view model, the adapter, two LiveData observers and the terms
 * footer. When shouldCheckPurchases returns true and the application's product list is still
 * empty, a LoadingDSDialog is registered and shown; it closes once products arrive or through its
 * result listener, and hideLoadingDialog leaves the screen if products are still missing.
 */
package co.solvaza.library.views.store

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import app.base.BaseApplication
import app.tracking.BillingViewModel
import co.solvaza.library.databinding.StoreFragmentBinding
import co.solvaza.library.objects.IAPItem
import co.solvaza.library.objects.SkuInfo
import co.solvaza.library.objects.StoreConfigItem
import co.solvaza.library.views.base.CommonBaseActivity
import co.solvaza.library.views.base.CommonBaseFragment
import co.solvaza.library.views.customs.LoadingDSDialog
import com.andexert.library.RippleView
import app.reload.unsafeCast as cast
import app.reload.checkReloadData
import app.reload.dismissDialog
import app.reload.log2
import app.reload.openUrlChooser
import app.reload.showWarningDialog
import app.reload.toSpanned
import app.config.PreferenceKeys
import gba.game.emulator.metaverse.R
import app.billing3.SkuListAdapter as StoreAdapter
import app.billing3.BillingViewModel as StoreViewModel
import app.billing3.BillingViewModelFactory as StoreViewModelFactory

open class CommonStoreFragment :
    CommonBaseFragment<StoreFragmentBinding>(StoreFragmentBinding::class.java) {

    /**
     * Assigned in initView through ViewModelProvider; because it is lateinit, reading it before
     * initView runs throws.
     */
    lateinit var viewModel: StoreViewModel
    open fun getLayoutRes(): Int {
        return R.layout.store_item
    }

    open fun getIapItemsKey(): String = ""

    open fun getStoreConfigKey(): String = ""

    open fun getSubscriptionTermsLayoutId(): Int {
        return R.layout.subscription_terms
    }

    open fun hideLoadingDialog() {
        activity?.apply {
            // A destroyed or finishing activity skips every step below, including the back-stack
            // pop.
            if (isDestroyed || isFinishing) {
                return@apply
            }

            val dialog = findLoadingDialog()
            dialog?.dismiss()
            // The first start shows the loader twice (initView and onStart): no copy stays up.
            supportFragmentManager.fragments.filterIsInstance<LoadingDSDialog>().forEach { it.dismissAllowingStateLoss() }
            dismissDialog(this)

            // After the loader closes, a product list that is null or empty means nothing can be
            // sold, so the fragment pops the parent back stack.
            val productList = BaseApplication.getInstance().billingManager().getProductList().value

            if (productList.isNullOrEmpty()) {
                parentFragmentManager.popBackStack()
            }
        }
    }

    open fun onAccessDenied() {
        activity?.let {
            if (it.isDestroyed || it.isFinishing) {
                return
            }
            // The warning's callback closes the loader through hideLoadingDialog, so a denied
            // access still ends with the back-stack check there.
            showWarningDialog(
                it, callback = {
                    hideLoadingDialog()
                }
            )
        }
    }

    fun inflateSubscriptionTerms(layoutId: Int) {
        binding?.apply {
            val layout =
                LayoutInflater.from(context).inflate(layoutId, subscriptionTermsView, true)
            val privacyBtn = layout.findViewById<RippleView>(R.id.privacy_button)
            val termsBtn = layout.findViewById<RippleView>(R.id.terms_button)
            val freeTrialDetail = layout.findViewById<AppCompatTextView>(R.id.free_trial_detail)
            privacyBtn.setOnRippleCompleteListener {
                openPrivacyPolicy(this@CommonStoreFragment, it)
            }
            termsBtn.setOnRippleCompleteListener {
                openTermsAndConditions(this@CommonStoreFragment, it)
            }

            // The subscription_term string is converted to Spanned so that its markup renders as
            // formatted text.
            freeTrialDetail.text = getString(R.string.subscription_term).toSpanned()
        }
    }

    fun observePurchasesForLoading() {
        // Nothing happens unless a subclass overrides shouldCheckPurchases. This runs from both
        // initView and onStart, so each call made while the product list is empty registers
        // another observer tied to the fragment's lifecycle.
        if (shouldCheckPurchases()) {
            val appReload = BaseApplication.getInstance()
            if (appReload.billingManager().getProductList().value.isNullOrEmpty()) {
                maintainFragment(LoadingDSDialog::class.java.simpleName, null) { LoadingDSDialog() }
                // Dismisses the loader from the first non-empty product list, but only if a dialog
                // with that tag is still attached and the activity is alive. The first start shows
                // it twice (initView and onStart), so every loader shown is dismissed.
                appReload.billingManager().getProductList().observe(this) { productList ->

                    activity?.let {
                        val manager = it.supportFragmentManager
                        if (productList.isNotEmpty() && manager.findFragmentByTag(LoadingDSDialog.TAG) != null) {
                            if (!it.isDestroyed && !it.isFinishing) {
                                manager.fragments.filterIsInstance<LoadingDSDialog>().forEach { d -> d.dismissAllowingStateLoss() }
                            }
                        }
                    }
                }

                // The holder can hand back a fresh instance when the previous one is gone or being
                // removed; see findLoadingDialog.
                val dialog = findLoadingDialog()
                if (dialog != null) {
                    try {
                        activity?.let {

                            val dialogFragment =
                                it.supportFragmentManager.findFragmentByTag(LoadingDSDialog.TAG)
                            // An older dialog still attached under TAG is dismissed before the
                            // current instance is shown under the same tag.
                            if (dialogFragment != null) {
                                if (!it.isDestroyed && !it.isFinishing) {
                                    (dialogFragment as LoadingDSDialog).dismiss()
                                }
                            }

                            dialog.setOnResultListener {
                                // A true result means access was denied and shows a warning first;
                                // false closes the loader directly.
                                if (it) {
                                    onAccessDenied()
                                } else {
                                    hideLoadingDialog()
                                }
                            }
                            dialog.show(it.supportFragmentManager, LoadingDSDialog.TAG)
                            appReload.checkReloadData(it)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    open fun shouldCheckPurchases(): Boolean = false

    open fun getPurchaseService(): BillingViewModel? = null

    override fun initView(bundle: Bundle?) {
        try {
            // Wrapped so that a failure in the loading check cannot stop the list from being built
            // below.
            observePurchasesForLoading()
        } catch (e: Exception) {
            e.fillInStackTrace()
        }

        binding?.apply {
            // getPurchaseService must be overridden to return a non-null BillingViewModel; with
            // the default null, the !! throws here.
            val factory = StoreViewModelFactory(
                requireActivity().application,
                getPurchaseService()!!
            )

            viewModel = ViewModelProvider(
                this@CommonStoreFragment, factory
            ).get(StoreViewModel::class.java)
            listView.isNestedScrollingEnabled = false

            // The adapter starts empty, and rows appear only once skuDetailsLiveData emits.
            val skuInfos = arrayListOf<SkuInfo>()

            val adapter =
                StoreAdapter(
                    skuInfos,
                    getLayoutRes()
                )
            adapter.attachToRecyclerView(this.listView)
            adapter.setOnItemClickListener { _, skuInfo ->
                val subscribedItems =
                    skuInfo.sku.purchases?.filter { it.isAutoRenewing }?.toMutableList()
                // A product with no auto-renewing purchase goes to the billing flow unless the
                // purchases observer has disabled the adapter. Otherwise the manage-subscription
                // intent for its productId is launched through the host's permissionLauncher,
                // which requires the activity to be a CommonBaseActivity.
                if (subscribedItems.isNullOrEmpty()) {
                    if (!adapter.isDisabled()) {
                        viewModel.launchBillingFlow(
                            requireActivity(), skuInfo.sku
                        )
                    }
                } else {
                    /**
                     * manage subscription
                     * */
                    getPurchaseService()?.let { billingViewModel ->
                        val intent =
                            billingViewModel.getManageSubscriptionIntent(skuInfo.sku.skuDetails.productId)
                        intent?.let {
                            requireActivity().cast<CommonBaseActivity<*>>()
                                .permissionLauncher.launch(it)
                        }
                    }
                }

            }

            viewModel.skuDetailsLiveData.observe(this@CommonStoreFragment) {
                log2("Sku list ${it.size}")
                val storeConfigItem =
                    StoreConfigItem.parse(getStoreConfigKey())
                val iapItems =
                    IAPItem.parseList(getIapItemsKey())
                val configuredProducts = storeConfigItem?.items ?: emptyList()
                val productDetails =
                    configuredProducts.mapNotNull { productId -> it.find { sku -> sku.skuDetails.productId == productId } }
                        .toMutableList()
                adapter.replaceItems(
                    newList = productDetails.map { skuDetail ->
                        SkuInfo(
                            sku = skuDetail,
                            item = iapItems.find { it.item == skuDetail.skuDetails.productId })
                    }
                )
            }

            viewModel.purchasesLiveData.observe(this@CommonStoreFragment) { purchasesList ->
                adapter.setDisabled(
                    purchasesList.any {
                        // Buying is disabled when any product of any purchase contains the
                        // keyword; for example, the keyword pro matches app.pro.yearly. An empty
                        // purchase list enables it again.
                        it.products.any { id -> id.contains(PreferenceKeys.getProductKeyword()) }
                    }
                )
                // Every row is redrawn because only the disabled flag changed, not the list
                // contents.
                adapter.notifyDataSetChanged()
            }

            inflateSubscriptionTerms(getSubscriptionTermsLayoutId())
        }
    }

    override fun onStart() {
        super.onStart()
        // The check runs again on each start, so returning to the screen while products are still
        // missing shows the loader again.
        observePurchasesForLoading()
    }

    // Returns the registered loading dialog, recreating it when it is missing or being removed.
    private fun findLoadingDialog(): LoadingDSDialog? {
        // Holders are keyed by the dialog's simple class name, the same key
        // observePurchasesForLoading registers under; with no holder, the result is null.
        val holder = maintainFragmentList[LoadingDSDialog::class.java.simpleName] ?: return null
        val current = holder.fragment
        // A null or removing fragment is replaced by a new one from the holder's creator and
        // stored back, so later calls get that same new instance.
        if (current == null || current.isRemoving) {
            holder.fragment = holder.creator.invoke()
        }
        return holder.fragment as? LoadingDSDialog
    }

    private fun openPrivacyPolicy(fragment: CommonStoreFragment, it: RippleView) {
        fragment.requireContext().openUrlChooser(
            PreferenceKeys.getPrivacyPolicyUrl(),
            "Open Privacy Policy",
        )
    }

    private fun openTermsAndConditions(fragment: CommonStoreFragment, it: RippleView) {
        fragment.requireContext().openUrlChooser(
            PreferenceKeys.getTermsUrl(),
            "Open Term And Conditions",
        )
    }

}
