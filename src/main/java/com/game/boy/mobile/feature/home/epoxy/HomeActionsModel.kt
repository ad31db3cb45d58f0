/*
 * An Epoxy model for the home list's action row. The holder looks up the two buttons and the
 * progress bar once, when its view is created, and each bind wires them to this model's current
 * callbacks and indexing flag.
 */
package com.game.boy.mobile.feature.home.epoxy

import android.view.View
import android.widget.ProgressBar
import androidx.core.view.isVisible
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import gba.game.emulator.metaverse.R

/**
 * The top of the home list: scan for games, the download guide, and the indexing indicator.
 */
@EpoxyModelClass(layout = R.layout.layout_home_actions)
abstract class HomeActionsModel : EpoxyModelWithHolder<HomeActionsModel.ActionsHolder>() {
    /**
     * DoNotHash leaves the callback out of the model's equality, so a new lambda on each build
     * does not make Epoxy rebind the row.
     */
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash)
    var onScan: () -> Unit = {}

    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash)
    var onDownload: () -> Unit = {}

    /**
     * Unlike the callbacks, this flag is part of the model's equality, so flipping it makes Epoxy
     * rebind the row.
     */
    @EpoxyAttribute
    var indexing: Boolean = false

    override fun bind(holder: ActionsHolder) {
        super.bind(holder)
        // Views are reused between binds, so the listeners are set again each time to point at the
        // model being bound now.
        holder.scan.setOnClickListener { onScan() }
        holder.download.setOnClickListener { onDownload() }
        // A false value hides the bar as GONE, so it takes no space.
        holder.progress.isVisible = indexing
    }

    class ActionsHolder : EpoxyHolder() {
        lateinit var scan: View
        lateinit var download: View
        lateinit var progress: ProgressBar

        override fun bindView(itemView: View) {
            scan = itemView.findViewById(R.id.btnScan)
            download = itemView.findViewById(R.id.btnDownload)
            progress = itemView.findViewById(R.id.pbIndexing)
        }
    }
}
