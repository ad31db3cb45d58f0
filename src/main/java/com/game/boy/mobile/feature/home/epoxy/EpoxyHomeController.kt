/*
 * Holds the home screen's data and rebuilds its Epoxy models off the main thread when a list, the
 * indexing flag or the search filter changes. Each update setter stores its value and calls
 * requestModelBuild. buildModels then adds, in order, the actions row, the recent carousel, the
 * native ad, the favorite carousel, the all-games section with its search box, and the footer. The
 * search filter applies only to the all-games rows.
 */
package com.game.boy.mobile.feature.home.epoxy

import app.ads.TextChangeListener
import app.billing.hasLegacyPurchase
import app.tracking.BillingViewModel
import app.tracking.SettingsRepository
import app.ui.GameInteractor
import com.airbnb.epoxy.AsyncEpoxyController
import com.airbnb.epoxy.CarouselModel_
import com.airbnb.epoxy.EpoxyModel
import com.game.boy.mobile.feature.see_all.SeeAllActivity
import com.game.boy.mobile.shared.epoxy_games.FooterModel_
import com.game.boy.mobile.shared.epoxy_games.GameModel_
import com.game.boy.mobile.shared.epoxy_games.HeaderModel_
import com.game.boy.mobile.shared.epoxy_games.NativeAdItemModel_
import app.settings.SettingsManager
import com.swordfish.lemuroid.lib.library.db.entity.Game
import covers.CoverLoader
import gba.game.emulator.metaverse.R

/**
 * The home list: scan and download actions, recent and favorite games in carousels, a native ad
 * once billing is ready, and all games under a search box.
 */
class EpoxyHomeController(
    private val gameInteractor: GameInteractor,
    private val settings: SettingsManager,
    private val coverLoader: CoverLoader,
    private val textListener: TextChangeListener,
    private val adsManager: SettingsRepository,
    private var billingClientManager: BillingViewModel?,
) : AsyncEpoxyController() {
    var isGrid = false
    private var scan: () -> Unit = {}
    private var clickDownload: () -> Unit = {}
    private var seeAll: (Int) -> Unit = {}
    private var recents: List<Game> = emptyList()
    private var favorites: List<Game> = emptyList()
    private var yourGames: List<Game> = emptyList()
    private var filter = ""
    private var indexing = false
    private var billingReady = false

    fun setScan(action: () -> Unit) { scan = action }
    fun setClickDownload(action: () -> Unit) { clickDownload = action }
    fun setSeeAll(action: (Int) -> Unit) { seeAll = action }

    /**
     * Each update stores its value first and then asks for a build, so the next build sees it.
     */
    fun updateRecents(games: List<Game>) { recents = games; requestModelBuild() }
    fun updateFavorite(games: List<Game>) { favorites = games; requestModelBuild() }
    fun updateYourGame(games: List<Game>) { yourGames = games; requestModelBuild() }
    fun updateLibraryIndexingInProgress(inProgress: Boolean) { indexing = inProgress; requestModelBuild() }

    /**
     * Native ads are added only once billing has answered, so a legacy purchase is known.
     */
    fun setBillingClientManager(billing: BillingViewModel) {
        // No build is requested here, so the ad appears at the next build that another update
        // triggers.
        billingClientManager = billing
        billingReady = true
    }

    fun textChangeFilter(text: String) {
        // The filter is lowercased here and matched against lowercased titles, so search ignores
        // case; an empty filter keeps every game.
        filter = text.lowercase()
        requestModelBuild()
    }

    /**
     * The prefix keeps ids unique when one game appears in several sections. For example, game 42
     * is recents42 in the recent carousel and all42 in the full list.
     */
    private fun gameModel(prefix: String, game: Game): GameModel_ = GameModel_()
        .id(prefix + game.id)
        .game(game)
        .gameInteractor(gameInteractor)
        .coverLoader(coverLoader)

    private fun addCarousel(id: String, title: Int, section: Int, games: List<Game>) {
        // An empty list adds neither the section header nor the carousel.
        if (games.isEmpty()) return
        SectionModel_().id("section_$id").title(title).onSeeAll { seeAll(section) }.addTo(this)
        CarouselModel_().id("carousel_$id")
            .models(games.map { gameModel(id, it) as EpoxyModel<*> })
            .addTo(this)
    }

    override fun buildModels() {
        HomeActionsModel_().id("actions").onScan(scan).onDownload(clickDownload).indexing(indexing).addTo(this)
        addCarousel("recents", R.string.recent_games, SeeAllActivity.SECTION_RECENTS, recents)
        val billing = billingClientManager
        // The ad is skipped until billing is ready, and for any user with a legacy purchase.
        if (billingReady && billing != null && !billing.hasLegacyPurchase()) {
            NativeAdItemModel_().id("native").adsManager(adsManager).billingClientManager(billing).addTo(this)
        }
        addCarousel("favorites", R.string.favorite_games, SeeAllActivity.SECTION_FAVORITES, favorites)
        // The header and search box stay while the filter matches nothing, so the user can still
        // change the search.
        if (yourGames.isNotEmpty()) {
            SectionModel_().id("section_all").title(R.string.your_games)
                .onSeeAll { seeAll(SeeAllActivity.SECTION_ALL) }.addTo(this)
            HeaderModel_().id("search").textWatcher(textListener).addTo(this)
            yourGames.filter { it.title.lowercase().contains(filter) }.forEach {
                gameModel("all", it).layout(R.layout.layout_game_list).addTo(this)
            }
        }
        // The footer is always the last model.
        FooterModel_().id("footer").addTo(this)
    }
}
