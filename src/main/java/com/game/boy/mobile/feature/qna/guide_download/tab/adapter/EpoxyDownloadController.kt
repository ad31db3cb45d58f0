/*
 * Builds the download guide screen as an Epoxy list on a background thread: one header, then one
 * LinkItemModel per DownloadLink entry. isList picks between two layouts. List mode keeps only
 * links with a badge and stripes alternate rows. The default mode adds every link and sends taps
 * to action.
 */
package com.game.boy.mobile.feature.qna.guide_download.tab.adapter

import android.graphics.Color
import com.airbnb.epoxy.AsyncEpoxyController
import gba.game.emulator.metaverse.R
import app.guide.DownloadLink
import guide.GuideHeaderModel_

class EpoxyDownloadController(
    val isList: Boolean = false, val action: () -> Unit = {}
) : AsyncEpoxyController() {

    private var linkGames: List<DownloadLink> = emptyList()

    override fun buildModels() {
        addHeader()
        addLinks(DownloadLink.values().toList())
    }

    private fun addHeader() {
        // The header asks for a span of 2 whatever totalSpan or spanCount is, and its string id
        // cannot clash with the integer ids of link rows.
        GuideHeaderModel_()
            .id("Header")
            .spanSizeOverride { totalSpan, position, spanCount -> 2 }
            .addTo(this)
    }

    private fun addLinks(links: List<DownloadLink>) {
        links.forEachIndexed { i, link ->
            if (isList) {
                // In list mode a link with no badgeRes gets no model, so the row ids i can skip
                // numbers.
                link.badgeRes?.let {
                    LinkItemModel_()
                        .id(i)
                        .link(link)
                        .layout(R.layout.layout_item_download_list_item)
                        .onBind { _, holder, position ->
                            holder.root.setBackgroundColor(Color.TRANSPARENT)
                            // The reset comes first because holders are recycled. Odd adapter
                            // positions then turn dark: with the header at 0, rows 1, 3 and 5 are
                            // striped.
                            if (position % 2 != 0) holder.root.setBackgroundColor(Color.parseColor("#272626"))
                        }
                        .addTo(this)
                }

            } else {
                LinkItemModel_()
                    .id(i)
                    .link(link)
                    .action { action.invoke() }
                    .addTo(this)
            }
        }
    }

    fun updateLinks(links: List<DownloadLink>) {
        this.linkGames = links
        // A new request replaces one still pending, so calls made within 250 ms lead to a single
        // build.
        requestDelayedModelBuild(250)
    }
}
