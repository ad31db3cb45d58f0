/*
 * Binds store rows for purchasable items, styling each row from a SkuInfo plus text entries parsed
 * from remote experiment config. bindSkuItem first applies or resets the purchased styling. It
 * then picks title and format text by product type: one shared config entry for in-app products,
 * or a productId-matched entry for subscriptions. Promoted subscriptions switch to a free-trial
 * layout. Several purchased paths return from inside the binding block, which also skips the
 * click-listener setup at the end.
 */
package app.store

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.billing.offerToken
import app.billing.ui.AdapterBase
import app.billing.ui.ItemViewHolder
import app.remoteconfig.ExperimentConfig
import app.utils.setGone
import app.utils.setInvisible
import app.utils.setVisible
import co.solvaza.library.objects.IAPItem
import co.solvaza.library.objects.SkuInfo
import com.game.boy.databinding.ItemStoreBinding
import gba.game.emulator.metaverse.R
import logging.ChatLog
import androidx.appcompat.content.res.AppCompatResources as ResourceManager
import unnamed.FeatureFlags

class StoreItemAdapter :
    AdapterBase<StoreItemAdapter.ViewHolder>(isTestingMode = FeatureFlags.isTesting()) {
    /**
     * Holds -1 until setSelectedPosition is called, and no bound is checked against the item
     * count.
     */
    private var selectedPosition = -1

    /**
     * notifyDataSetChanged rebinds every row, not just the old and new selection, so each call
     * reruns bindSkuItem for all visible rows.
     */
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    /**
     * Binds data to the item view holder.
     *
     * @param holder The item view holder to bind data to.
     * @param position The position of the item in the list.
     * @param item The SKU information for the item.
     * @param trialDuration The trial period of the item, if it has one.
     * @param isPurchased Whether the item is already purchased.
     * @param isLocked Whether clicks on the item are ignored.
     * @param isTestingMode Whether a consumable item with purchases stays clickable.
     */
    override fun bindSkuItem(
        holder: ViewHolder,
        position: Int,
        item: SkuInfo,
        price: String,
        subscriptionPeriod: String,
        displayName: String,
        description: String,
        isPromoted: Boolean,
        trialDuration: String?,
        isPurchased: Boolean,
        isSubscriptionSkuType: Boolean,
        isLocked: Boolean,
        isTestingMode: Boolean
    ) {
        val context = holder.itemView.context
        // The config list is reparsed on every bind, so each row reflects itemStoreConfig.second
        // as it is when that row is bound.
        val items = IAPItem.parseList(ExperimentConfig.itemStoreConfig.second.toString())
        with(holder.binding) {

            // Unpurchased rows get a null drawable, so a recycled row loses the check icon it had
            // while purchased.
            val img = if (isPurchased) ResourceManager.getDrawable(context, R.drawable.ic_check_rounded) else null
            tvFormat.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null)
            tvPrice.text = item.sku.skuDetails.offerToken
            if (isPurchased) {
                root.background = ResourceManager.getDrawable(context, R.drawable.background_item_store)
                tvFormat.text = context.getString(R.string.string_purchased)
                tvFormat.typeface = Typeface.DEFAULT_BOLD
                tvFormat.setVisible()
                tvTitle.setVisible()
                tvPrice.setGone()
                tvFreeTrial.setGone()
                btnFreeTrial.setGone()
            } else {
                // A recycled row may still carry a purchased or promoted row's styling.
                tvFormat.typeface = Typeface.DEFAULT
                tvFormat.setVisible()
                tvTitle.setVisible()
                tvPrice.setVisible()
                tvFreeTrial.setGone()
                btnFreeTrial.setGone()
            }
            // Any exception thrown while filling text is logged and swallowed, and control then
            // continues to the click-listener setup below.
            try {
                when (item.sku.skuDetails.productType) {
                    "inapp" -> {
                        // Every in-app row takes the first config entry of type inapp whose item
                        // lacks sync, whatever the row's own productId. If there is none, title
                        // and format keep the text the recycled view already had.
                        val itemInfo = items.firstOrNull {
                            it.type == "inapp" && !it.item.contains("sync")
                        }
                        itemInfo?.let {
                            tvTitle.text = it.title
                            if (isPurchased) {
                                // This return leaves bindSkuItem entirely, not just the let block,
                                // so no click listener is set on this pass.
                                return
                            }
                            tvFormat.text = it.format
                        }
                    }

                    "subs" -> {
                        // Subscriptions are matched by exact productId, so an entry whose item
                        // differs in any character falls through to the iapItem branch.
                        val sub = items.firstOrNull {
                            it.item == item.sku.skuDetails.productId
                        }
                        // Config text is used only when a matching entry and a trial period both
                        // exist, and otherwise text comes from item.iapItem.
                        if (sub != null && trialDuration != null) {
                            if (item.isPromoted) {
                                tvTitle.text = sub.title
                                // This is hidden before the purchased check, so a purchased
                                // promoted row also hides any trial text left over from recycling.
                                tvFreeTrial.visibility = View.INVISIBLE

                                if (isPurchased) {
                                    return
                                }
                                root.background = null
                                // Arguments go in the order fixed duration text, offer token,
                                // iapItem title. A null title is formatted as the text null.
                                tvFreeTrial.text = String.format(
                                    context.getString(R.string.free_trial_description),
                                    "3 days",
                                    item.sku.skuDetails.offerToken,
                                    item.iapItem?.title
                                )
                                // In the trial layout only tvFreeTrial and btnFreeTrial show,
                                // while the other texts stay INVISIBLE and keep their space.
                                tvPrice.setInvisible()
                                tvFormat.setInvisible()
                                tvTitle.setInvisible()
                                tvFreeTrial.setVisible()
                                btnFreeTrial.setVisible()
                            } else {
                                tvTitle.text = sub.title
                                if (isPurchased) {
                                    return
                                }
                                tvFormat.text = sub.format
                            }
                        } else {
                            // Covers a missing config entry or a missing trial period, and mirrors
                            // the layout above using item.iapItem.
                            if (item.isPromoted) {
                                tvTitle.text = item.iapItem?.title
                                tvFreeTrial.visibility = View.INVISIBLE

                                if (isPurchased) {
                                    return
                                }
                                root.background = null
                                tvFreeTrial.text = String.format(
                                    context.getString(R.string.free_trial_description),
                                    "3 days",
                                    item.sku.skuDetails.offerToken,
                                    item.iapItem?.title
                                )
                                tvPrice.setInvisible()
                                tvFormat.setInvisible()
                                tvTitle.setInvisible()
                                tvFreeTrial.setVisible()
                                btnFreeTrial.setVisible()
                            } else {
                                tvTitle.text = item.iapItem?.title
                                if (isPurchased) {
                                    return
                                }
                                tvFormat.text = item.iapItem?.format
                            }
                        }
                    }

                    else -> {}
                }
            } catch (e: Exception) {
                ChatLog.d(e)
            }
        }
        // In testing mode a consumable with purchases stays clickable even when isLocked is true.
        if (isTestingMode && item.isConsumable && !item.sku.purchases.isNullOrEmpty()) {
            holder.itemView.setOnClickListener {
                clickListener?.invoke(position, item)
            }
            // Returning here stops the next setOnClickListener from replacing the unconditional
            // listener.
            return
        }
        holder.itemView.setOnClickListener {
            // isLocked is captured at bind time, so a changed lock state takes effect only after
            // this row is rebound.
            if (!isLocked) {
                clickListener?.invoke(position, item)
            }
        }
    }

    override fun getLayoutId() = R.layout.item_store

    override fun createViewHolder(view: View): ViewHolder {
        // The view must be a ViewGroup or the cast throws. It serves only as the layout parent for
        // inflation, and the binding root is not attached to it.
        val binding = ItemStoreBinding.inflate(LayoutInflater.from(view.context), view as ViewGroup, false)
        return ViewHolder(binding)
    }

    inner class ViewHolder(val binding: ItemStoreBinding) : ItemViewHolder(binding.root)
}
