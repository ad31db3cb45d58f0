/*
 * An Epoxy model for a native ad slot built on NativeAdModel. The holder keeps the item view, the
 * ad template and the progress bar. Bind hands all three to the base class's bindNativeAd.
 */
package com.game.boy.mobile.shared.epoxy_games

import android.view.View
import android.widget.ProgressBar
import app.ui.NativeAdModel
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.game.boy.utils.custom_native_ad.TemplateView
import gba.game.emulator.metaverse.R

/**
 * A native ad slot in a game list: a loading indicator until the ad is shown.
 */
@EpoxyModelClass(layout = R.layout.layout_native_ad)
abstract class NativeAdItemModel : NativeAdModel<NativeAdItemModel.AdHolder>() {
    override fun bind(holder: AdHolder) {
        super.bind(holder)
        // The base class gets the whole item view as well as the template and the progress bar.
        bindNativeAd(holder.templateView, holder.progress, holder.root)
    }

    class AdHolder : EpoxyHolder() {
        lateinit var root: View
        lateinit var templateView: TemplateView
        lateinit var progress: ProgressBar

        override fun bindView(itemView: View) {
            root = itemView
            templateView = itemView.findViewById(R.id.templateView)
            progress = itemView.findViewById(R.id.pbAd)
        }
    }
}
