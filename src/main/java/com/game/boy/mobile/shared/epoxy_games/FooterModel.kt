package com.game.boy.mobile.shared.epoxy_games

import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.game.boy.mobile.shared.epoxy_games.FooterModel.FooterHolder
import com.airbnb.epoxy.EpoxyHolder
import android.view.View
import gba.game.emulator.metaverse.R

/**
 * Blank space at the end of a list, so the last row clears the bottom bar.
 */
@EpoxyModelClass(layout = R.layout.layout_home_footer)
abstract class FooterModel : EpoxyModelWithHolder<FooterHolder>() {
    class FooterHolder : EpoxyHolder() {
        /**
         * Nothing to bind; the space comes from layout_home_footer.
         */
        override fun bindView(itemView: View) = Unit
    }
}
