/*
 * Shows a vertical list of SkuDetailItem rows in listSetingView; subclasses supply the items, the
 * row layout, whether dividers appear and what a tap does, and initView reads these hooks once
 * while building the adapter.
 */
package co.solvaza.library.views.setting

import android.os.Bundle
import androidx.recyclerview.widget.DividerItemDecoration
import co.solvaza.library.databinding.SettingFragmentBinding
import co.solvaza.library.views.base.CommonBaseFragment
import app.billing2.SkuDetailItem
import gba.game.emulator.metaverse.R
import settings.SettingAdapter

open class CommonSettingFragment :
    CommonBaseFragment<SettingFragmentBinding>(SettingFragmentBinding::class.java) {
    override fun initView(bundle: Bundle?) {
        binding?.apply {

            // The divider decoration is added before the adapter is attached, and a subclass
            // returning false gets rows with no separators.
            if (shouldShowDivider()) {
                listSetingView.addItemDecoration(
                    DividerItemDecoration(
                        context,
                        DividerItemDecoration.VERTICAL
                    )
                )
            }
            // With the default hooks, the adapter starts with an empty list and the setting_item
            // row layout.
            val adapter = SettingAdapter(getItemList(), getItemLayoutRes())

            adapter.attachToRecyclerView(
                listSetingView
            )
            // Taps go to the overridable onItemClicked, which does nothing unless a subclass
            // overrides it.
            adapter.setOnItemClickListener { position, skuDetailItem ->
                this@CommonSettingFragment.onItemClicked(position, skuDetailItem)
            }
        }
    }

    open fun getItemLayoutRes(): Int = R.layout.setting_item

    open fun getItemList(): ArrayList<SkuDetailItem> {
        return arrayListOf()
    }

    open fun onItemClicked(
        position: Int,
        skuDetailItem: SkuDetailItem
    ) {
    }

    open fun shouldShowDivider(): Boolean {
        return true
    }
}
