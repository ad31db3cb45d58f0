/*
 * Binds store product rows for a list. Each bind reads the remote item store config, styles the
 * row by whether it is forever, selected, subscription or one-time, and sets its click handler.
 * selectedPosition is the shared state: updateSelectedPosition sets it and rebinds all rows, and a
 * forever row at position 0 moves it forward during binding. Non-forever rows are sized from
 * ScreenSize and get an animator through startPulseAnimation. That animator is kept in the view
 * tag, so a rebind replaces the earlier one.
 */
package ui.zennoto

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import app.ads.ScreenSize
import app.billing.ui.AdapterBase
import app.billing.ui.ItemViewHolder as BaseViewHolder
import app.remoteconfig.ExperimentConfig
import app.utils.setGone
import app.utils.setVisible
import co.solvaza.library.objects.IAPItem
import co.solvaza.library.objects.SkuInfo
import com.android.billingclient.api.BillingClient
import com.game.boy.databinding.ItemDirectStoreObBinding
import gba.game.emulator.metaverse.R
import logging.ChatLog
import androidx.appcompat.content.res.AppCompatResources
import unnamed.FeatureFlags

class SkuAdapter : AdapterBase<SkuAdapter.ItemViewHolder>(isTestingMode = FeatureFlags.isTesting()) {

    /**
     * -1 matches no adapter position, so no row is drawn selected until updateSelectedPosition
     * sets a value.
     */
    var selectedPosition = -1

    inner class ItemViewHolder(val binding: ItemDirectStoreObBinding) : BaseViewHolder(binding.root)

    override fun getLayoutId(): Int {
        return R.layout.item_direct_store_ob
    }

    /**
     * The given view is used only as the parent for inflation and is not attached to it; it must
     * be a ViewGroup or the cast throws.
     */
    override fun createViewHolder(view: View): ItemViewHolder {
        return ItemViewHolder(
            ItemDirectStoreObBinding.inflate(
                LayoutInflater.from(view.context), view as ViewGroup, false
            )
        )
    }

    override fun bindSkuItem(
        holder: ItemViewHolder,
        position: Int,
        item: SkuInfo,
        price: String,
        subscriptionPeriod: String,
        displayName: String,
        description: String,
        isPromoted: Boolean,
        package_type: String?,
        isForever: Boolean,
        isSubscriptionSkuType: Boolean,
        isDisabled: Boolean,
        isTestingMode: Boolean
    ) {
        val context = holder.itemView.context
        // Parsed again on every bind from the second value of the config pair. Subscription rows
        // need their product id listed here, while one-time rows need any INAPP entry.
        val available = IAPItem.parseList(ExperimentConfig.itemStoreConfig.second.toString())
        val isSelected = selectedPosition == position
        holder.binding.apply {
            if (isForever) {
                root.background = AppCompatResources.getDrawable(context, R.drawable.ic_item_purchased_ds_ob)
                tvPrice.text = item.iapItem?.title
                tvPrice.setTextColor(Color.parseColor("#B8B8B8"))
                tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f)
                // A forever item at row 0 that holds the selection passes it on to row 1. Rows
                // bound later compare against the new value.
                if (position == 0 && isSelected) {
                    selectedPosition++
                }
            } else {
                val drw = if (isSelected) AppCompatResources.getDrawable(context, R.drawable.item_ds_ob_selected) else AppCompatResources.getDrawable(context, R.drawable.item_ds_ob_unselect)
                tvPrice.text = price
                // Unselected rows also get an animator, one that holds scale at 1, which replaces
                // a pulse left on a recycled or formerly selected view.
                startPulseAnimation(root, isSelected, AnimatorSet())
                val img = if(isSelected) R.drawable.ic_radio_button_selected else R.drawable.ic_radio_button_unselected
                ivRadio.setImageResource(img)
                root.background = drw
                root.layoutParams.apply {
                    // Row height is 10.5% of screen height, so 1920 px gives 201; assigning
                    // layoutParams back makes the view lay out again.
                    height = (ScreenSize.height * 0.105).toInt()
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                }.let {
                    root.layoutParams = it
                }

                // A 1080 px wide screen gives 74 px, since 74.99... is truncated. On a 1920 px
                // high screen the top margin is 24, and only the last row gets a bottom margin,
                // 22.
                val marginHorizontal = (ScreenSize.width * 0.06944444444).toInt()
                val layoutParams = root.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.setMargins(
                    marginHorizontal,
                    (ScreenSize.height * 0.01275).toInt(),
                    marginHorizontal,
                    if (position == itemCount - 1) (ScreenSize.height * 0.01175).toInt() else 0,
                )
                root.layoutParams = layoutParams

                // Only a promoted subscription shows the trial format text.
                tvFormat.setGone()
                // Any exception while reading product details or config is logged, and the rest of
                // this row's styling is skipped.
                try {
                    when (item.sku.skuDetails.productType) {
                        BillingClient.ProductType.SUBS -> {
                            available.firstOrNull {
                                it.item == item.sku.skuDetails.productId
                            } ?: return@apply
                            if (package_type != null) {

                                // A promoted item shows free trial labels and a description filled
                                // with the price first and the title second. Otherwise the title
                                // is shown spaced and the price enlarged to 31sp.
                                if (item.isPromoted) {
                                    tvFreeTrial.text = context.getString(R.string.direct_store_3_days_free_trial)
                                    tvPrice.text = context.getString(R.string.direct_store_free_trial)
                                    tvFormat.text = String.format(context.getString(R.string.free_trial_description2), price, item.iapItem?.title)
                                    tvFormat.setVisible()

                                } else {
                                    tvFreeTrial.text = item.iapItem?.title
                                    tvFreeTrial.letterSpacing = 0.2f
                                    tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 31.0f)
                                }
                            } else {
                                if (item.isPromoted) {
                                    tvFreeTrial.text = context.getString(R.string.direct_store_3_days_free_trial)
                                    tvPrice.text = context.getString(R.string.direct_store_free_trial)
                                    tvFormat.text = String.format(context.getString(R.string.free_trial_description2), price, item.iapItem?.title)
                                    tvFormat.setVisible()

                                } else {
                                    tvFreeTrial.text = item.iapItem?.title
                                    tvFreeTrial.letterSpacing = 0.2f
                                    tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 31.0f)
                                }
                            }
                        }

                        BillingClient.ProductType.INAPP -> {
                            // Matched by type only, not by product id, so one INAPP entry in the
                            // config labels every one-time row as lifetime.
                            available.firstOrNull { it.type == BillingClient.ProductType.INAPP }?.let {
                                tvFreeTrial.text = context.getString(R.string.life_time)
                                tvFreeTrial.letterSpacing = 0.2f
                                tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 31.0f)
                            }
                        }
                    }
                } catch (e: Exception) {
                    ChatLog.d(e)
                }
            }
        }

        // In testing mode, consumable items with purchases go to skuClickListener.
        // The early return keeps the general listener from replacing it.
        if (isTestingMode && item.isConsumable) {
            // True only when the purchase list is non-null and has at least one entry.
            val isConsume = !item.sku.purchases.isNullOrEmpty()
            if (isConsume) {
                holder.itemView.setOnClickListener {
                    skuClickListener?.invoke(position, item)
                }
                return
            }
        }
        // The position and item are captured at bind time and passed as they were then.
        holder.itemView.setOnClickListener {
            // Clicks do nothing while isDisabled is true.
            if (!isDisabled) {
                clickListener?.invoke(position, item)
            }
        }
    }

    override fun replaceItems(newList: List<SkuInfo>) {
        super.replaceItems(newList)
    }

    fun updateSelectedPosition(position: Int) {
        selectedPosition = position
        // Every row rebinds, so the old and new selected rows both restart their animations and
        // swap backgrounds.
        notifyDataSetChanged()
    }

    /**
     * The animator runs 0 to 1 in 500 ms and then back, without end, so a selected view grows to
     * 1.04 scale and returns once a second.
     */
    fun startPulseAnimation(view: View, pulse: Boolean, animatorSet: AnimatorSet) {
        val interpolator = AccelerateDecelerateInterpolator()

        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener(PulseUpdateListener(view, pulse))
            duration = 500
            this.interpolator = interpolator
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
        }

        // One pulse a row view: the animator of its earlier bind is cancelled.
        (view.tag as? ValueAnimator)?.cancel()
        view.tag = animator
        animator.start()
    }
}
