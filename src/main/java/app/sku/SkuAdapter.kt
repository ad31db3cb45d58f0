/*
 * Shows SkuInfo cards in a RecyclerView where index 1 is the highlighted slot. updateItems refills
 * the shared items list and moves a promoted entry into that slot. bind then gives the slot's card
 * full size, bold text and the current-item backgrounds, and shrinks other cards after layout.
 * Tapping a card left of the slot moves it one step right, and tapping one to its right moves it
 * one step left. Either way, the tap then goes to itemClickListener with the bound position and
 * SKU.
 */
package app.sku

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import app.utils.setGone
import app.utils.setOnSafeClickListener
import app.utils.setVisible
import app.billing.offerToken
import co.solvaza.library.objects.SkuInfo
import com.game.boy.databinding.LayoutItemDsAtLaunchV3Binding
import gba.game.emulator.metaverse.R
import kotlin.math.roundToInt

class SkuAdapter : RecyclerView.Adapter<SkuAdapter.SkuHolder>() {
    /**
     * Fixed index of the emphasized card. bind, the swap in updateItems and the tap handler all
     * compare against it.
     */
    val highlightedPosition = 1
    val items = arrayListOf<SkuInfo>()
    /**
     * Receives the position the holder was bound at and its SKU, after any reordering the tap
     * triggered.
     */
    var itemClickListener: ((Int, SkuInfo?) -> Unit)? = null

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: SkuHolder, position: Int) {
        holder.bind(position, items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SkuHolder {
        val binding = LayoutItemDsAtLaunchV3Binding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SkuHolder(binding)
    }

    fun updateItems(newList: List<SkuInfo>) {
        // The removal is announced before clearing, while items.size still holds the old count.
        notifyItemRangeRemoved(0, items.size)
        items.clear()
        items.addAll(newList)
        // A promoted SKU is swapped into the highlighted slot at index 1
        items.onEachIndexed { index, it ->
            if (it.isPromoted && items.size > 1) {
                items[index] = items[highlightedPosition]
                items[highlightedPosition] = it
            }
            notifyItemInserted(index)
        }
    }

    inner class SkuHolder(val binding: LayoutItemDsAtLaunchV3Binding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * A value of -1 marks that the card's natural size has not been captured yet.
         */
        private var savedHeight = -1
        private var savedWidth = -1
        fun bind(position: Int, sku: SkuInfo) {
            binding.apply {
                // Backgrounds, visibility and padding are reset first because a recycled holder
                // may still carry highlighted styling.
                frameTop.setBackgroundResource(R.drawable.background_item_ds_at_launch_v3)
                frameBottom.setBackgroundResource(R.drawable.background_bottom_ds_at_launch_v3)

                vCurrent.setGone()
                tvContentBold.setGone()
                tvContent.setVisible()
                frameTop.setPadding(frameTop.paddingLeft, 0, frameTop.paddingRight, frameTop.paddingBottom)
                if (sku.isPromoted) {
                    ivBestDeal.setVisible()
                    frameTop.setPadding(frameTop.paddingLeft, 0, frameTop.paddingRight, frameTop.paddingBottom)
                } else {
                    ivBestDeal.setGone()
                }
                if (position == highlightedPosition) {
                    frameTop.setPadding(frameTop.paddingLeft, 10, frameTop.paddingRight, frameTop.paddingBottom)
                    frameTop.setBackgroundResource(R.drawable.background_current_item_ds_at_launch_v3)
                    frameBottom.setBackgroundResource(R.drawable.background_bottom_current_ds_at_launch_v3)

                    vCurrent.setVisible()
                    tvContentBold.setVisible()
                    tvContent.setGone()
                    clRoot.updateLayoutParams<ViewGroup.LayoutParams> {
                        height = ViewGroup.LayoutParams.MATCH_PARENT
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                } else {
                    // Posted so clRoot has been laid out and reports a real width and height
                    // before scaling.
                    clRoot.post {
                        applyCardSize()
                    }
                }

                tvPrice.text = sku.sku.skuDetails.offerToken
                // The period label comes from words in displayName. A name with none of them keeps
                // whatever tvFormat showed before.
                if (sku.displayName.contains("Weekly")) {
                    tvFormat.text = root.context.getString(R.string.per_week)
                } else if (sku.displayName.contains("Monthly")) {
                    tvFormat.text = root.context.getString(R.string.per_month)
                } else if (sku.displayName.contains("Lifetime")) {
                    tvFormat.text = root.context.getString(R.string.one_time)
                }
                tvContent.text = sku.displayName
                tvContentBold.text = sku.displayName
                root.setOnSafeClickListener {
                    // The position here is captured at bind time, while moveNext and movePrevious
                    // read layoutPosition.
                    if (position < highlightedPosition) {
                        moveNext()
                    } else if (position > highlightedPosition) {
                        movePrevious()
                    }
                    itemClickListener?.invoke(position, sku)
                }
            }
        }

        // Cards outside the highlighted slot shrink relative to their first measured size
        private fun LayoutItemDsAtLaunchV3Binding.applyCardSize() {
            // Only the first measurement is kept, so repeated binds scale from the same base. For
            // example, a 400x200 card becomes 360x150.
            if (savedWidth == -1 && savedHeight == -1) {
                savedWidth = clRoot.width
                savedHeight = clRoot.height
            }
            clRoot.updateLayoutParams<ViewGroup.LayoutParams> {
                height = (savedHeight * 0.75).roundToInt()
                width = (savedWidth * 0.9).roundToInt()
            }
        }

        private fun moveNext() {
            val fromPosition = layoutPosition
            // The last item has no next slot, so nothing moves.
            if (fromPosition < items.size - 1) {
                val item = items.removeAt(fromPosition)
                items.add(fromPosition + 1, item)
                notifyItemMoved(fromPosition, fromPosition + 1)
                // Rebinds index 1 and the old index so the highlight styling follows the new
                // order. For example, tapping index 0 moves that item to index 1.
                notifyItemChanged(highlightedPosition)
                notifyItemChanged(fromPosition)
            }
        }

        private fun movePrevious() {
            val fromPosition = layoutPosition
            // Index 0 cannot move left. Tapping index 2 moves that item to index 1, the
            // highlighted slot.
            if (fromPosition > 0) {
                val item = items.removeAt(fromPosition)
                items.add(fromPosition - 1, item)
                notifyItemMoved(fromPosition, fromPosition - 1)
                notifyItemChanged(highlightedPosition)
                notifyItemChanged(fromPosition)
            }
        }

    }
}
