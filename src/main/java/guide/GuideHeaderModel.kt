/*
 * Epoxy model for a header row whose title is a string resource rendered as HTML. The holder finds
 * the TextView once, so bind only sets its text.
 */
package guide

import android.text.Html
import android.view.View
import android.widget.TextView
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import gba.game.emulator.metaverse.R

@EpoxyModelClass(layout = R.layout.layout_download_header)
abstract class GuideHeaderModel : EpoxyModelWithHolder<GuideHeaderModel.GuideHolder>() {
    override fun bind(holder: GuideHolder) {
        super.bind(holder)
        val title =
            holder.titleView.context.getString(R.string.download_guide_header)
        // Html.fromHtml parses markup in the string, so tags in the resource become styling rather
        // than visible text.
        holder.titleView.text = Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY)
    }

    class GuideHolder : EpoxyHolder() {
        lateinit var titleView: TextView
        override fun bindView(itemView: View) {
            titleView = itemView.findViewById(R.id.tvHeader)
        }
    }
}
