/*
 * Epoxy model that renders one system as a grid cell. The holder looks up the cell's views once in
 * bindView, and bind fills the title, subtitle and icon from systemInfo. It also hides the
 * sub-menu icon and sends taps on the whole cell to onSystemClick with the system's id.
 */
package app.ui.systems

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.swordfish.lemuroid.lib.library.MetaSystemID
import app.utils.setGone
import gba.game.emulator.metaverse.R
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModelClass

@EpoxyModelClass(layout = R.layout.layout_game_grid)
abstract class SystemItemModel : EpoxyModelWithHolder<SystemItemModel.SystemItemHolder>() {

    @EpoxyAttribute
    var systemInfo: CategoryItem? = null

    /**
     * Left out of the model's hash, so a new lambda alone does not count as a model change.
     */
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash)
    var onSystemClick: ((MetaSystemID) -> Unit)? = null

    private fun onItemClick(view: View) {
        // Does nothing if systemInfo, its systemId or the callback is null.
        systemInfo?.systemId?.let { onSystemClick?.invoke(it) }
    }

    override fun bind(holder: SystemItemHolder) {
        super.bind(holder)
        holder.title?.apply {
            text = holder.rootView?.context?.let { it.getString(systemInfo?.systemId?.titleResId ?: -1) }
        }
        holder.subtitle?.apply {
            text = holder.rootView?.context?.let {
                // Calling toString() on a null details yields the text "null" in the subtitle.
                it.getString(R.string.system_grid_details, systemInfo?.details.toString())
            }
        }
        holder.icon?.apply {
            setImageResource(systemInfo?.systemId?.imageResId ?: -1)
        }
        // Set again on every bind, so it replaces the listener of whichever model last used this
        // recycled holder.
        holder.rootView?.setOnClickListener { v -> onItemClick(v) }
        holder.subMenuIcon?.apply { setGone() }

    }


    class SystemItemHolder : EpoxyHolder() {
        var icon: ImageView? = null
        var title: TextView? = null
        var subtitle: TextView? = null
        var subMenuIcon: ImageView? = null
        var rootView: View? = null
        override fun bindView(itemView: View) {
            rootView = itemView
            icon = itemView.findViewById(R.id.image)
            title = itemView.findViewById(R.id.text)
            subtitle = itemView.findViewById(R.id.subtext)
            subMenuIcon = itemView.findViewById(R.id.ivSubMenu)
        }
    }
}
