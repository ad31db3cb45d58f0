/*
 * Draws one download link row and decides what a tap on it does. The branch depends on whether the
 * link has a badgeRes. A link without one gets a plain dark tile and calls the action callback. A
 * link with one shows its icon, logs an analytics event and opens outside screens. unbind clears
 * the listener and image so a recycled holder does not keep them.
 */
package com.game.boy.mobile.feature.qna.guide_download.tab.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.game.boy.App
import app.reload.openUrlChooser
import gba.game.emulator.metaverse.R
import app.zennoto.trackEventWithParams
import app.guide.DownloadLink
import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsScreen
import app.utils.setGone as hide
import app.utils.setOnSafeClickListener as setClickListener
import app.utils.setVisible as show

/**
 * Epoxy generates LinkItemModel_ from this class, and the controller sets link, action and
 * sometimes the layout on it.
 */
@EpoxyModelClass(layout = R.layout.layout_item_download)
abstract class LinkItemModel : EpoxyModelWithHolder<LinkItemModel.LinkItemHolder>() {

    @EpoxyAttribute
    lateinit var link: DownloadLink

    @EpoxyAttribute
    var action: (() -> Unit)? = null

    override fun bind(holder: LinkItemHolder) {
        super.bind(holder)

        // Rows without a badge only forward the tap. A null action, as in list mode, makes the tap
        // do nothing.
        if (link.badgeRes == null) {
            holder.ivLink.setBackgroundColor(Color.parseColor("#2E2A2A"))
            holder.root.setClickListener {
                action?.invoke()
            }
            holder.tvAnother.hide()
            // Set here too, as a recycled holder may still show a site's label.
            holder.tvTitle.text = link.label

        } else {
            holder.tvAnother.show()
            holder.tvTitle.text = link.label

            // If iconRes is null, icon stays null and the image is cleared rather than left from
            // an earlier row.
            val icon = link.iconRes?.let { ContextCompat.getDrawable(holder.root.context, it) }
            holder.ivLink.setDrawable(icon)
            holder.root.setClickListener {
                // Ads are suppressed before the app leaves for the chooser and the store page.
                App.setAdsSuppressed(true)
                trackEventWithParams(
                    Analytics.eventName(),
                    mapOf(AnalyticsScreen.key() to link.label)
                )
                it.context.run {
                    openUrlChooser("http://${link.label}", "")
                    openPlayStore()
                }
            }
        }
    }

    override fun unbind(holder: LinkItemHolder) {
        super.unbind(holder)
        // Only the listener and the image are cleared here. The background colour and text are set
        // again in the next bind.
        holder.root.setOnClickListener(null)
        holder.ivLink.setImageDrawable(null)
    }

    class LinkItemHolder : EpoxyHolder() {

        lateinit var root: View
        lateinit var tvTitle: TextView
        lateinit var tvAnother: TextView
        lateinit var ivLink: ImageView

        /**
         * Views are looked up once for each holder and then reused by every bind.
         */
        override fun bindView(itemView: View) {
            root = itemView
            tvTitle = itemView.findViewById(R.id.tvTitle)
            tvAnother = itemView.findViewById(R.id.tvAnother)
            ivLink = itemView.findViewById(R.id.ivLink)
        }
    }
}
