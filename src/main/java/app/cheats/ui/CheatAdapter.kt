/*
 * Shows cheat codes in a RecyclerView, followed by one footer row. In edit mode each row shows
 * edit and delete icons; otherwise it shows a checkbox. Taps go to caller-supplied callbacks along
 * with the item's current index. The adapter never changes its own list: the caller must submit a
 * new one. Each submitted list is passed to listChangedCallback and then every row is redrawn.
 */
package app.cheats.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.utils.setOnSafeClickListener
import com.game.boy.databinding.ItemCheatBinding
import com.game.boy.databinding.LayoutHomeFooterBinding
import com.swordfish.lemuroid.lib.cheat.CheatCode
import gba.game.emulator.metaverse.R

/**
 * All three callbacks default to doing nothing, so rows react to taps only once the caller assigns
 * them.
 */
class CheatAdapter(
    edit: Boolean = false,
    var updateCheat: (CheatCode, Int) -> Unit = { _, _ -> },
    var check: (CheatCode, Int) -> Unit = { _, _ -> },
    var delete: (CheatCode, Int) -> Unit = { _, _ -> },
) : ListAdapter<CheatCode, RecyclerView.ViewHolder>(DiffCallback) {

    var editMode: Boolean = edit
        set(value) {
            // bind reads editMode to set icon visibility, so every visible row must be rebound
            // when it changes.
            field = value
            notifyDataSetChanged()
        }

    // View type ids; the footer row is 1 and every cheat row is 0.
    private var itemType = 0
    private val footerType = 1
    var listChangedCallback: (MutableList<CheatCode>) -> Unit = {
    }

    inner class FooterViewHolder(val binding: LayoutHomeFooterBinding) :
        RecyclerView.ViewHolder(binding.root)

    inner class CheatViewHolder(val binding: ItemCheatBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(item: CheatCode, position: Int) {
            // Each tap looks the item up in the current list: a row not yet redrawn after an
            // earlier delete still holds its old position, and a deleted row holds none.
            binding.apply {
                ivEdit.isVisible = editMode
                ivDelete.isVisible = editMode
                ivCb.isVisible = !editMode

                tvCheatName.text = item.name
                ivCb.setImageResource(if (item.isChecked) R.drawable.ic_checkbox_checked else R.drawable.ic_checkbox)
                ivCb.setOnSafeClickListener {
                    val index = currentList.indexOf(item)
                    // The callback gets a copy with the flag flipped, so the item held by the list
                    // keeps its old value until a new list arrives.
                    if (index >= 0) check(item.copy(isChecked = !item.isChecked), index)
                }
                ivEdit.setOnSafeClickListener {
                    val index = currentList.indexOf(item)
                    if (index >= 0) updateCheat(item, index)
                }
                ivDelete.setOnSafeClickListener {
                    val index = currentList.indexOf(item)
                    if (index >= 0) delete(item, index)
                }
            }
        }
    }

    companion object {
        val DiffCallback = object : DiffUtil.ItemCallback<CheatCode>() {
            override fun areItemsTheSame(
                oldInfo: CheatCode,
                newInfo: CheatCode,
            ) = oldInfo.id == newInfo.id

            override fun areContentsTheSame(
                oldInfo: CheatCode,
                newInfo: CheatCode,
            ) = oldInfo.id == newInfo.id &&
                    oldInfo.name == newInfo.name &&
                    oldInfo.code == newInfo.code
        }
    }

    // One extra slot for the footer
    override fun getItemCount(): Int {
        return super.getItemCount() + 1
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 cheats, positions 0 to 2 are cheats and 3 is the footer; with an empty list,
        // position 0 is the footer.
        return if (position == currentList.size) {
            footerType
        } else {
            itemType
        }
    }


    override fun onCurrentListChanged(
        previousList: MutableList<CheatCode>,
        currentList: MutableList<CheatCode>,
    ) {
        super.onCurrentListChanged(previousList, currentList)
        // The callback receives the list that ListAdapter now holds, before any row is redrawn.
        listChangedCallback(currentList)
        // The diff ignores isChecked, so a checkbox toggle alone would not rebind its row. The
        // full refresh redraws every row.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            if (holder is CheatViewHolder) {
                // Footer holders have nothing to bind. If getItem throws for an out-of-range
                // position, the trace is printed and the row is left as it was.
                holder.bind(getItem(position), position)
            }
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == footerType) {
            val footerBinding = LayoutHomeFooterBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            FooterViewHolder(footerBinding)
        } else {
            val itemBinding = ItemCheatBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            CheatViewHolder(itemBinding)
        }
    }

}
