/*
 * Binds purchasable SkuInfo entries into store rows through AdapterBase, which calls getLayoutId,
 * createViewHolder and then bindSkuItem for each position. The selection lives in
 * selectedPosition; setSelectedPosition changes it and rebinds every row so each one recomputes
 * its highlight. Each bind parses the experiment store config into IAPItems and uses them to pick
 * the background art and trial badges by product type. replaceItems also refreshes weeklySkuId
 * from the new list. A click goes to clickListener unless the row is disabled, or to
 * skuClickListener for already-purchased consumables in testing mode.
 */
package store

import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.solvaza.library.objects.IAPItem
import co.solvaza.library.objects.SkuInfo
import com.android.billingclient.api.BillingClient
import com.game.boy.databinding.ItemDirectStoreOb2Binding
import gba.game.emulator.metaverse.R
import app.billing.priceMicros
import logging.ChatLog
import app.billing.ui.AdapterBase
import app.billing.ui.ItemViewHolder
import app.remoteconfig.ExperimentConfig
import unnamed.FeatureFlags
import app.utils.setGone
import app.utils.setVisible

class ZennoToAdapter : AdapterBase<ZennoToAdapter.StoreItemHolder>(
    isTestingMode = FeatureFlags.isTesting()
) {
    /**
     * -1 means no row is selected; bindSkuItem compares this value with each row's position.
     */
    @JvmField
    var selectedPosition = -1

    /**
     * Set by replaceItems from findWeeklySkuId; it stays -1 when no weekly item exists.
     */
    @JvmField
    var weeklySkuId = -1L

    inner class StoreItemHolder(val binding: ItemDirectStoreOb2Binding) : ItemViewHolder(binding.root)

    /**
     * Returns the skuDetails priceMicros of the first entry whose iapItem item name contains
     * "weekly". It returns -1 when no entry matches or iapItem is null. For example, [monthly,
     * weekly] yields the second entry's micros.
     */
    fun findWeeklySkuId(newList: List<SkuInfo>): Long {
        return newList.find {
            it.iapItem?.item?.contains("weekly") == true
        }?.let {
            it.sku.skuDetails.priceMicros
        } ?: -1
    }

    override fun getLayoutId(): Int {
        return R.layout.item_direct_store_ob2
    }

    /**
     * Inflates the binding with the given view as parent but does not attach it; the cast throws
     * if the view is not a ViewGroup.
     */
    override fun createViewHolder(view: View): StoreItemHolder {
        return StoreItemHolder(
            ItemDirectStoreOb2Binding.inflate(
                LayoutInflater.from(view.context),
                view as ViewGroup,
                false
            )
        )
    }

    override fun bindSkuItem(
        holder: StoreItemHolder,
        position: Int,
        item: SkuInfo,
        price: String,
        subscriptionPeriod: String,
        displayName: String,
        description: String,
        isPromoted: Boolean,
        priceWithTrial: String?,
        isBestValue: Boolean,
        isSubscriptionSkuType: Boolean,
        isDisabled: Boolean,
        isTestingMode: Boolean,
    ) {
        val context = holder.itemView.context
        // Parsed again on every bind from the second component of the experiment config pair.
        val iapItems = IAPItem.parseList(ExperimentConfig.itemStoreConfig.second.toString())
        val isSelected = selectedPosition == position
        val binding = holder.binding
        // Best-value rows only get their title here; all the styling in the else branch is skipped
        // for them.
        if (isBestValue) {
            binding.tvTtitle.text = item.iapItem?.title
            // When the best-value item binds at row 0, the selection is bumped, e.g. from -1 to 0,
            // so that row starts highlighted.
            if (position == 0) {
                selectedPosition++
            }
        } else {
            // Non-best-value rows get 24sp price text and text colours that switch on isSelected.
            binding.tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f)
            val strColor = if (isSelected) "#ffffff" else "#000000"
            binding.tvTtitle.text = item.iapItem?.title
            binding.tvPrice.text =
                if (isBestValue) context.getString(R.string.string_purchased) else price
            binding.tvPromo.text = "limited time offer".uppercase()
            binding.tvFreeTrial.text = "3 day trial".uppercase()
            binding.tvPromo.setTextColor(Color.parseColor(if (isSelected) "#FBF236" else "#FBAC36"))
            binding.tvFreeTrial.setTextColor(Color.parseColor(if (isSelected) "#FBF236" else "#FBAC36"))

            binding.tvTtitle.setTextColor(Color.parseColor(strColor))
            binding.tvPrice.setTextColor(Color.parseColor(strColor))
            // Any exception while styling is logged through ChatLog.d, and the row keeps whatever
            // was already set on it.
            try {
                var sku = item.sku
                when (sku.skuDetails.productType) {
                    BillingClient.ProductType.SUBS -> {
                        // Subscriptions are only restyled when the config lists the same product
                        // id. With a trial price they show the promo, trial text and badge over
                        // the trial background; otherwise those views are hidden.
                        iapItems.find { it.item == sku.skuDetails.productId }?.let {
                            if (priceWithTrial != null) {
                                binding.tvFreeTrial.setVisible()
                                binding.tvPromo.setVisible()
                                binding.ivBadge.setVisible()
                                binding.ivBG.setImageResource(
                                    if (isSelected) R.drawable.ob2_item_hightlight_01 else
                                        R.drawable.ob2_item_bg_trial
                                )
                            } else {
                                binding.ivBG.setImageResource(
                                    if (isSelected) R.drawable.ob2_item_selected_2 else R.drawable.ob2_item_bg
                                )
                                binding.tvFreeTrial.setGone()
                                binding.tvPromo.setGone()
                                binding.ivBadge.setGone()
                            }
                        }
                    }

                    BillingClient.ProductType.INAPP -> {
                        // One-time products match any config entry of INAPP type, not a specific
                        // product id.
                        iapItems.find { it.type == BillingClient.ProductType.INAPP }?.let {
                            binding.ivBG.setImageResource(
                                if (isSelected) R.drawable.ob2_item_selected_2 else R.drawable.ob2_item_bg

                            )
                            binding.tvFreeTrial.setGone()
                            binding.tvPromo.setGone()
                            binding.ivBadge.setGone()
                        }
                    }
                }
            } catch (ex: Exception) {
                ChatLog.d(ex)
            }
        }
        // In testing mode, a consumable that already has purchases is routed to skuClickListener,
        // and this path ignores isDisabled.
        if (isTestingMode && item.isConsumable && !item.sku.purchases.isNullOrEmpty()) {
            holder.itemView.setOnClickListener {
                skuClickListener?.invoke(position, item)
            }
        } else
            holder.itemView.setOnClickListener {
                // Taps are ignored while the adapter is disabled.
                if (!isDisabled)
                    clickListener?.invoke(position, item)
            }
    }


    /**
     * super runs first so the adapter holds the new list before weeklySkuId is recomputed from it.
     */
    override fun replaceItems(newList: List<SkuInfo>) {
        super.replaceItems(newList)
        weeklySkuId = findWeeklySkuId(newList)
    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        // Rebinds every row because both the previously selected row and the new one must change
        // their background and colours.
        notifyDataSetChanged()
    }
}
