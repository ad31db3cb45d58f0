/*
 * An Epoxy model for one game cell or row. The holder caches the views. Bind fills the texts and
 * the cover and sets click and context-menu listeners that call the shared interactor. Unbind
 * clears those listeners, so a recycled view holds no link to an old game.
 */
package com.game.boy.mobile.shared.epoxy_games

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ui.GameContextMenuListener
import app.ui.GameInteractor
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.swordfish.lemuroid.lib.library.GameSystem
import com.swordfish.lemuroid.lib.library.metaSystemOf
import com.swordfish.lemuroid.lib.library.db.entity.Game
import covers.CoverLoader
import gba.game.emulator.metaverse.R

/**
 * One game: cover, title and its system. A tap launches the game, a long press
 * opens the game's context menu. The list form sets layout_game_list.
 */
@EpoxyModelClass(layout = R.layout.layout_game_grid)
abstract class GameModel : EpoxyModelWithHolder<GameModel.GameHolder>() {
    /**
     * Only the game is part of equality, so a changed game rebinds the item while the two helpers
     * do not.
     */
    @EpoxyAttribute
    lateinit var game: Game

    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash)
    lateinit var gameInteractor: GameInteractor

    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash)
    lateinit var coverLoader: CoverLoader

    override fun bind(holder: GameHolder) {
        super.bind(holder)
        holder.title.text = game.title
        // The system is looked up by id and mapped to its meta system. That system's title string
        // is then resolved through the item view's context.
        holder.subtitle.text = holder.root.context.getString(metaSystemOf(GameSystem.findById(game.systemId)).titleResId)
        // The cover load is handed to CoverLoader together with the target view.
        coverLoader.loadCover(game, holder.cover)
        holder.root.setOnClickListener { gameInteractor.launchGame(game) }
        // This builds this game's context menu when the item is long-pressed.
        holder.root.setOnCreateContextMenuListener(GameContextMenuListener(gameInteractor, game))
    }

    override fun unbind(holder: GameHolder) {
        // The listeners are cleared before the base unbind, so the recycled view no longer
        // launches this game.
        holder.root.setOnClickListener(null)
        holder.root.setOnCreateContextMenuListener(null)
        super.unbind(holder)
    }

    class GameHolder : EpoxyHolder() {
        lateinit var root: View
        lateinit var cover: ImageView
        lateinit var title: TextView
        lateinit var subtitle: TextView

        override fun bindView(itemView: View) {
            // The root is the whole item view, so a tap anywhere on the item launches the game.
            root = itemView
            cover = itemView.findViewById(R.id.image)
            title = itemView.findViewById(R.id.text)
            subtitle = itemView.findViewById(R.id.subtext)
        }
    }
}
