/*
 * Shows a list of themes followed by a single footer row. The current theme gets a checked radio,
 * and premium themes get a lock while the premium flag is set. The themes come in through
 * submitList and are diffed. The selected theme and the premium flag live in adapter fields, so
 * changing either rebinds every row, because the diff cannot see them. Clicks report the theme and
 * whether it was shown locked.
 */
package app.themes

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import app.tracking.BillingViewModel
import app.tracking.SettingsRepository
import app.utils.setOnSafeClickListener

import com.game.boy.databinding.LayoutHomeFooterBinding
import com.game.boy.databinding.LayoutItemThemeBinding

import gba.game.emulator.metaverse.R

class ThemeAdapter (
    private var currentTheme: AppTheme,
    private val billingClientManager: BillingViewModel,
    private val adsManager: SettingsRepository,
    private val onClick: (AppTheme, Boolean) -> Unit
) : ListAdapter<AppTheme, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    /**
     * Starts true, so premium themes show locked and report locked clicks until setPremium(false)
     * is called.
     */
    private var premium: Boolean = true
    private val TYPE_THEME = 1
    private val TYPE_FOOTER = 2

    /**
     * The extra row is the footer: with 3 themes there are 4 rows and position 3 is the footer.
     */
    override fun getItemCount(): Int = currentList.size + 1

    override fun getItemViewType(position: Int): Int {
        return if (position == currentList.size) TYPE_FOOTER else TYPE_THEME
    }

    /**
     * Selection is matched by identity in onBindViewHolder, so the instance passed must be one
     * taken from the current list for a row to show checked.
     */
    fun setTheme(theme: AppTheme) {
        currentTheme = theme
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setPremium(premium: Boolean) {
        this.premium = premium
        notifyDataSetChanged()
    }

    /** Same as setPremium: premium themes show the lock while locked is true. */
    fun setLocked(locked: Boolean) = setPremium(locked)

    fun setSelectedTheme(theme: AppTheme) = setTheme(theme)

    fun getItems(): List<AppTheme> = currentList

    fun setItems(themes: List<AppTheme>) = submitList(themes)


    /**
     * Footer holders are skipped, so getItem is only reached for positions below currentList.size.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ThemeViewHolder) {
            getItem(position)?.let { theme ->
                holder.bind(theme, currentTheme === theme, onClick)
            }
        }
    }

    // ========================= CREATE VIEW =========================

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        // Any view type other than TYPE_THEME gets the footer layout.
        return if (viewType == TYPE_THEME) {
            val binding = LayoutItemThemeBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            ThemeViewHolder(binding)
        } else {
            val binding = LayoutHomeFooterBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            FooterViewHolder(binding)
        }
    }

    // ========================= VIEW HOLDER =========================

    inner class ThemeViewHolder(val binding: LayoutItemThemeBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(
            theme: AppTheme,
            isChecked: Boolean,
            onThemeClick: (AppTheme, Boolean) -> Unit
        ) = with(binding) {

            tvName.setText(theme.name)
            theme.imageRes?.let {
                ivTheme.background = ContextCompat.getDrawable(root.context, it)
            }

            // The lock replaces the radio icon, so a locked theme never shows its checked state.
            if (theme.isPremium && premium) {
                tbTheme.setImageResource(R.drawable.ic_lock_theme)
            } else {
                tbTheme.setImageResource(
                    if (isChecked) R.drawable.ic_radio_checked else R.drawable.ic_radio_uncheck
                )
            }

            root.setOnSafeClickListener {
                // The flag matches the icon shown: it is true exactly when the lock was drawn.
                onThemeClick(theme, theme.isPremium && premium)
            }
        }
    }

    // ========================= FOOTER =========================

    inner class FooterViewHolder(val binding: LayoutHomeFooterBinding) :
        RecyclerView.ViewHolder(binding.root)

    // ========================= DIFF =========================

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<AppTheme>() {

            override fun areItemsTheSame(oldItem: AppTheme, newItem: AppTheme): Boolean {
                // Rows are the same item only when they are the same object; areContentsTheSame
                // then compares ids.
                return oldItem === newItem
            }

            override fun areContentsTheSame(oldItem: AppTheme, newItem: AppTheme): Boolean {
                return oldItem.id == newItem.id
            }
        }
    }
}
