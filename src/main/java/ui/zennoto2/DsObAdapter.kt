/*
 * Binds purchasable SKU rows for a store list, highlights one selected row, and routes clicks to
 * the adapter's listeners. ZennoToViewHolder wraps the generated binding, createViewHolder builds
 * it, and bindSkuItem fills each row from the SkuInfo and the display strings it is given.
 * setSelectedPosition stores the index that bindSkuItem compares against, then forces every row to
 * rebind. A click goes to skuClickListener or clickListener depending on the testing flag and the
 * SKU's purchase state.
 */
package ui.zennoto2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import co.solvaza.library.objects.SkuInfo
import com.game.boy.databinding.ItemDsObV3Binding
import gba.game.emulator.metaverse.R
import app.ads.ScreenSize
import app.billing.ui.AdapterBase
import app.billing.ui.ItemViewHolder
import unnamed.FeatureFlags
import app.utils.setInvisible
import app.utils.setVisible

class DsObAdapter : AdapterBase<DsObAdapter.ZennoToViewHolder>(isTestingMode = FeatureFlags.isTesting()) {

    inner class ZennoToViewHolder(val binding: ItemDsObV3Binding) :
        ItemViewHolder(binding.root)

    /**
     * It starts at -1, which matches no row, so nothing is highlighted until setSelectedPosition
     * is called.
     */
    private var selectedPosition = -1

    private fun onSkuClicked(adapter: DsObAdapter, position: Int, skuInfo: SkuInfo, view: View) {
        adapter.skuClickListener?.invoke(position, skuInfo)
    }

    /**
     * A disabled row ignores the click, and only enabled rows reach clickListener.
     */
    private fun onLockedSkuClicked(isLocked: Boolean, adapter: DsObAdapter, position: Int, skuInfo: SkuInfo, view: View) {
        if (!isLocked) {
            adapter.clickListener?.invoke(position, skuInfo)
        }
    }

    override fun createViewHolder(view: View): ZennoToViewHolder {
        // The parent must be a ViewGroup or the cast throws, and attachToRoot is false so
        // inflation returns the row unattached.
        val binding = ItemDsObV3Binding.inflate(LayoutInflater.from(view.context), view as ViewGroup, false)
        return ZennoToViewHolder(binding)
    }

    override fun getLayoutId(): Int {
        return R.layout.item_direct_store_ob
    }

    override fun replaceItems(newList: List<SkuInfo>) {
        super.replaceItems(newList)
    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        // Every row is rebound, so the old selection loses its highlight as the new one gains it.
        notifyDataSetChanged()
    }

    override fun bindSkuItem(
        holder: ZennoToViewHolder,
        position: Int,
        item: SkuInfo,
        price: String,
        subscriptionPeriod: String,
        displayName: String,
        description: String,
        isPromoted: Boolean,
        freePeriod: String?,
        isRecommended: Boolean,
        isSubscriptionSkuType: Boolean,
        isDisabled: Boolean,
        isTestingMode: Boolean
    ) {
        val context = holder.itemView.context
        val isSelected = selectedPosition == position
        val binding = holder.binding
        binding.tvPrice.text = price
        binding.tvTitle.text = displayName
        // Matching is case-sensitive and Monthly is tested first, so a name that contains both
        // words gets the monthly text.
        binding.tvFormat.text = when {
            displayName.contains("Monthly") -> context.getString(R.string.auto_renew_monthly)
            displayName.contains("Weekly") -> context.getString(R.string.auto_renew_weekly)
            else -> description
        }
        // Both branches set both views because rows are recycled and would otherwise keep a
        // previous item's visibility.
        freePeriod?.let {
            binding.layoutTrial.setVisible()
            binding.clItem.setInvisible()
            binding.tvTrial.text = binding.root.context.getString(R.string.direct_store_free_trial)
            binding.tvTrialDescription.text = binding.root.context.getString(R.string.auto_renew_weekly)
        } ?: run {
            binding.layoutTrial.setInvisible()
            binding.clItem.setVisible()
        }
        // The background and the format text colour both depend on whether this position equals
        // selectedPosition.
        val bgRes = if (isSelected) {
           AppCompatResources.getDrawable(context, R.drawable.bg_item_selected_ds_ob_v3)
        } else {
            AppCompatResources.getDrawable(context, R.drawable.bg_item_ds_ob_v3)
        }
        binding.tvFormat.setTextColor(if(isSelected) ContextCompat.getColor(binding.root.context, R.color.white) else ContextCompat.getColor(binding.root.context, R.color.color_format_ds_at_launch_unselect_v4))
        binding.root.background = bgRes
        binding.ivBestOffer.visibility =
            if (displayName.contains("Lifetime")) View.VISIBLE else View.GONE

        val layoutParams = binding.root.layoutParams
        // The row height is 9% of ScreenSize.height, truncated, so a height of 1920 gives 172.
        layoutParams.height = (ScreenSize.height * 0.09).toInt()
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        binding.root.layoutParams = layoutParams

        // Consumable SKUs that already hold purchases go to the SKU click listener
        if (isTestingMode && item.isConsumable && item.sku.purchases.isNullOrEmpty().not()) {
            // The listener is replaced on every bind so a reused row never keeps a previous item's
            // handler, and position is the value captured at bind time.
            holder.itemView.setOnClickListener { view ->
                onSkuClicked(adapter = this, position = position, skuInfo = item, view = view)
            }
        } else {
            holder.itemView.setOnClickListener { view ->
                onLockedSkuClicked(isLocked = isDisabled, adapter = this, position = position, skuInfo = item, view = view)
            }
        }
    }

}
