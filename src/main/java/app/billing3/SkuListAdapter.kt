/*
 * Fills SKU rows so their look shows whether an item can still be bought. The base adapter gets
 * the layout and holder through getLayoutId and createViewHolder. bindItem sets each optional
 * view, picks active or inactive colours, and routes ripple clicks to the shared click listener.
 */
package app.billing3

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import gba.game.emulator.metaverse.R.color as ColorRes
import gba.game.emulator.metaverse.R.drawable as DrawableRes
import gba.game.emulator.metaverse.R.id as IdRes
import app.billing.ui.BaseListAdapter
import app.billing.ui.ItemViewHolder
import androidx.core.content.ContextCompat.getColor
import app.reload.updateViewState
import co.solvaza.library.objects.SkuInfo
import com.andexert.library.RippleView

class SkuListAdapter(
    items: MutableList<SkuInfo>,
    private val layoutId: Int
) : BaseListAdapter<SkuInfo, SkuListAdapter.SkuViewHolder>(items) {

    init {
        // Turns off the base adapter's clickable flag. Taps arrive through the ripple listener set
        // in bindItem.
        clickable = false
    }

    override fun bindItem(holder: SkuViewHolder, position: Int, item: SkuInfo) {
        val context = holder.itemView.context
        holder.iconView?.setBackgroundResource(item.icon)
        holder.nameView?.text = item.displayName
        holder.descriptionView?.text = item.moreDescription
        // Gets true only for the last row, for example position 4 of 5 items.
        holder.separatorView?.updateViewState(items.size == position + 1)
        val validPurchaseList = item.sku.purchases?.filter { it.isAutoRenewing }
        // Active styling needs two things: no auto-renewing purchase, with null purchases counting
        // as none, and isDisabled() returning false.
        if (validPurchaseList.isNullOrEmpty() && !isDisabled()) {
            holder.nameView?.setTextColor(getColor(context, ColorRes.textActive))
            holder.descriptionView?.setTextColor(getColor(context, ColorRes.textActive))
            holder.priceView?.setTextColor(getColor(context, ColorRes.priceTextActive))
            holder.priceView?.setBackgroundResource(DrawableRes.price_background_active)
        } else {
            holder.nameView?.setTextColor(getColor(context, ColorRes.textInactive))
            holder.descriptionView?.setTextColor(getColor(context, ColorRes.textInactive))
            holder.priceView?.setTextColor(getColor(context, ColorRes.textInactive))
            holder.priceView?.setBackgroundResource(ColorRes.priceBackgroundInactive)
            holder.rippleView.setOnRippleCompleteListener(null)
        }
        // Set on every row whatever its styling. It invokes the click listener, if any, with this
        // row's position and item.
        holder.rippleView.setOnRippleCompleteListener { clickListener?.invoke(position, item) }

        // A row with any purchase, auto-renewing or not, shows the purchase status name instead of
        // the price. It shows an empty string if the status is null.
        if (item.sku.purchases.isNullOrEmpty()) {
            holder.priceView?.text = item.formattedPrice
        } else {
            holder.priceView?.text = item.sku.purchaseStatus?.name ?: ""
        }
    }

    class SkuViewHolder(itemView: View) :
        ItemViewHolder(itemView) {
        /**
         * The row's root view must be a RippleView, or this cast throws. The other lookups are
         * nullable, so a missing id just skips that binding.
         */
        val rippleView = itemView as RippleView
        val iconView: AppCompatImageView? = itemView.findViewById(IdRes.skuIcon)
        val nameView: AppCompatTextView? = itemView.findViewById<AppCompatTextView>(IdRes.skuName)
        val priceView: AppCompatTextView? = itemView.findViewById<AppCompatTextView>(IdRes.skuPrice)
        val descriptionView: AppCompatTextView? =
            itemView.findViewById<AppCompatTextView>(IdRes.skuDescription)

        val separatorView: View? = itemView.findViewById(IdRes.skuSeparator)
    }

    override fun createViewHolder(itemView: View): SkuViewHolder {
        return SkuViewHolder(itemView)
    }

    override fun getLayoutId(): Int {
        return layoutId
    }
}
