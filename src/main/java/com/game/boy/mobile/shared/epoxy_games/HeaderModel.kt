/*
 * An Epoxy model for the search field. Bind attaches the watcher and unbind detaches it, so a
 * reused EditText never keeps a watcher from an earlier binding.
 */
package com.game.boy.mobile.shared.epoxy_games

import android.view.View
import android.widget.EditText
import app.ads.TextChangeListener
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import gba.game.emulator.metaverse.R

/**
 * The search box above a game list; typing is reported to textWatcher.
 */
@EpoxyModelClass(layout = R.layout.layout_search_header)
abstract class HeaderModel : EpoxyModelWithHolder<HeaderModel.HeaderHolder>() {
    /**
     * The watcher is left out of equality, so a new instance alone does not rebind the header.
     */
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash)
    lateinit var textWatcher: TextChangeListener

    override fun bind(holder: HeaderHolder) {
        super.bind(holder)
        // addTextChangedListener adds a watcher rather than replacing one. Without the removal in
        // unbind, each bind would stack another watcher.
        holder.search.addTextChangedListener(textWatcher)
    }

    override fun unbind(holder: HeaderHolder) {
        holder.search.removeTextChangedListener(textWatcher)
        super.unbind(holder)
    }

    class HeaderHolder : EpoxyHolder() {
        lateinit var search: EditText

        override fun bindView(itemView: View) {
            search = itemView.findViewById(R.id.etSearch)
        }
    }
}
