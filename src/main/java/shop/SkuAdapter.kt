/*
 * Renders store SKU rows for a base adapter, which calls bindSkuItem for each position with
 * precomputed values. A single selected index, set from outside, picks each row's background.
 * Promoted rows show a trial label and report a string through an optional callback. Taps go to
 * skuClickListener or clickListener depending on testing mode and purchase state.
 */
package shop

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.updateLayoutParams
import app.billing.ui.AdapterBase
import app.billing.ui.ItemViewHolder
import app.ads.ScreenSize
import app.remoteconfig.ExperimentConfig
import app.utils.setGone
import app.utils.setVisible
import androidx.appcompat.content.res.AppCompatResources
import logging.ChatLog
import app.billing.offerToken
import co.solvaza.library.objects.IAPItem
import co.solvaza.library.objects.SkuInfo
import com.game.boy.databinding.ItemDsObV5Binding
import gba.game.emulator.metaverse.R

class SkuAdapter : AdapterBase<SkuAdapter.SkuHolder>(isTestingMode = unnamed.FeatureFlags.isTesting()) {

    /**
     * Rebinds every row because both the old and the new selected rows change background; the
     * initial -1 selects nothing.
     */
    fun setSelectedIndex(index: Int) {
        selectedIndex = index
        notifyDataSetChanged()
    }

    /**
     * Passing null clears the callback; it fires while promoted rows bind, so it can fire again
     * each time they rebind.
     */
    fun setPriceCallback(callback: ((String) -> Unit)?) {
        priceCallback = callback
    }

    private var selectedIndex: Int = -1

    private var priceCallback: ((String) -> Unit)? = null

    override fun bindSkuItem(
        holder: SkuHolder,
        position: Int,
        item: SkuInfo,
        price: String,
        subscriptionPeriod: String,
        displayName: String,
        description: String,
        isPromoted: Boolean,
        tagText: String?,
        shouldBlur: Boolean,
        isSubscriptionSkuType: Boolean,
        isDisabled: Boolean,
        isTestingMode: Boolean
    ) {
        val context = holder.itemView.context
        // Parsed from remote config on every bind, and used only for the product-type checks
        // below.
        val listIAPItem = IAPItem.parseList(ExperimentConfig.itemStoreConfig.second.toString())
        val isSelected = selectedIndex == position

        with(holder.binding) {

            tvPrice.text = item.sku.skuDetails.offerToken
            tvTitle.text = item.iapItem?.title

            clRoot.background = if (isSelected) {
                AppCompatResources.getDrawable(context, R.drawable.bg_selected_item_ds_ob_v5)
            } else {
                AppCompatResources.getDrawable(context, R.drawable.bg_item_ds_ob_v5)
            }
            clRoot.updateLayoutParams {
                // Row height is 11.5% of the screen height; for example, a 2000 px screen gives
                // 230 px.
                height = (ScreenSize.height * 0.115).toInt()
            }

            // Promoted rows swap the title and price for the trial label.
            if (item.isPromoted) {
                tvTrial.setVisible()
                tvTitle.setGone()
                tvPrice.setGone()
                priceCallback?.invoke(item.sku.skuDetails.offerToken)
            }
            // Exceptions from reading the product type or matching config are logged, so click
            // wiring below still runs.
            try {
                when (item.sku.skuDetails.productType) {
                    "inapp" -> {
                        // The badge appears on every inapp row when any config entry has type
                        // inapp.
                        if (listIAPItem.find { it.type == "inapp" } != null) {
                            // Best offer
                            ivBestOffer.setVisible()
                        }
                    }

                    "subs" -> {
                        listIAPItem.find { it.item == item.sku.skuDetails.productId }
                            ?.let {
                                tagText?.let { }
                            }
                    }

                    else -> {

                    }
                }
            } catch (t: Exception) {
                ChatLog.d(t)
            }

            // In testing mode, consumables with at least one purchase send taps to
            // skuClickListener and ignore isDisabled; null or empty purchases take the normal
            // path.
            if (isTestingMode && item.isConsumable && item.sku.purchases?.isEmpty() == false) {
                holder.itemView.setOnClickListener {
                    skuClickListener?.invoke(position, item)
                }
            } else {
                holder.itemView.setOnClickListener {
                    // Taps are ignored while isDisabled is set.
                    if (!isDisabled) {
                        clickListener?.invoke(position, item)
                    }
                }
            }
        }
    }

    inner class SkuHolder(
        val binding: ItemDsObV5Binding
    ) : ItemViewHolder(binding.root)

    override fun getLayoutId() = R.layout.item_ds_ob_v5

    /**
     * Uses itemView as the parent for layout params without attaching to it; itemView must be a
     * ViewGroup or the cast throws.
     */
    override fun createViewHolder(itemView: View): SkuHolder {
        val binding = ItemDsObV5Binding.inflate(
            LayoutInflater.from(itemView.context),
            itemView as ViewGroup,
            false
        )
        return SkuHolder(binding)
    }
}
