/*
 * An Epoxy model for a home section header. The holder finds the title and link views once, and
 * bind sets the title from a string resource id and points the link at the current callback.
 */
package com.game.boy.mobile.feature.home.epoxy

import android.view.View
import android.widget.TextView
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import gba.game.emulator.metaverse.R

/**
 * A home section's title with its "see all" link.
 */
@EpoxyModelClass(layout = R.layout.layout_home_section)
abstract class SectionModel : EpoxyModelWithHolder<SectionModel.SectionHolder>() {
    /**
     * This is a string resource id passed to setText, so it must be set to a real resource before
     * the model is bound.
     */
    @EpoxyAttribute
    var title: Int = 0

    /**
     * This is left out of equality, so a new lambda alone does not rebind the header.
     */
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash)
    var onSeeAll: () -> Unit = {}

    override fun bind(holder: SectionHolder) {
        super.bind(holder)
        holder.title.setText(title)
        holder.seeAll.setOnClickListener { onSeeAll() }
    }

    class SectionHolder : EpoxyHolder() {
        lateinit var title: TextView
        lateinit var seeAll: View

        override fun bindView(itemView: View) {
            title = itemView.findViewById(R.id.tvTitle)
            seeAll = itemView.findViewById(R.id.tvSeeAll)
        }
    }
}
