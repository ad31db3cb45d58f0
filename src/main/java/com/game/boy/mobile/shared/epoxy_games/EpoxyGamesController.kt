/*
 * Builds Epoxy models for a game library, either as a grid or as a list, with an optional search
 * header and a trailing footer. The full list and its filtered copy are held as controller state.
 * updateListGame, textChangeFilter, revertList and changeType change that state and then schedule
 * a delayed rebuild. buildModels reads only the filtered copy, so every display path runs through
 * the current filter.
 */
package com.game.boy.mobile.shared.epoxy_games

import android.text.Editable
import app.tracking.BillingViewModel
import app.tracking.SettingsRepository
import com.airbnb.epoxy.AsyncEpoxyController
import com.airbnb.epoxy.IllegalEpoxyUsage
import com.game.boy.mobile.shared.epoxy_games.HeaderModel_ as HeaderModel
import com.game.boy.mobile.shared.epoxy_games.NativeAdItemModel_ as NativeAdModel
import com.game.boy.mobile.shared.epoxy_games.FooterModel_ as FooterModel
import com.game.boy.mobile.shared.epoxy_games.GameModel_ as GameModel
import com.swordfish.lemuroid.lib.library.db.entity.Game
import covers.CoverLoader
import gba.game.emulator.metaverse.R
import app.ui.GameInteractor
import timber.log.Timber
import app.ads.TextChangeListener
import app.billing.hasLegacyPurchase

class EpoxyGamesController(
    private val gameInteractor: GameInteractor,
    private val coverLoader: CoverLoader,
    private val adsManager: SettingsRepository? = null,
    private val billingClientManager: BillingViewModel? = null,
    private val textWatcher: TextChangeListener =
        object : TextChangeListener {
            /**
             * This default listener ignores header text events, so a controller made without its
             * own listener can still show the search header.
             */
            override fun afterTextChanged(editable: Editable?) {
            }

            override fun onTextUpdated(text: String?) {
            }
        },
) : AsyncEpoxyController() {
    var enableSearch = false
    var isLastItem: Boolean = false
        set(value) {
            field = value
            if (value) {
                requestDelayedModelBuild(UPDATE_DELAY_TIME)
            }
        }
    private var yourGames: List<Game> = emptyList()
    var isGrid = true
    private val defaultPositionAdList: Int = 1
    private val defaultPositionAdGrid: Int = 1
    private var startPositionNativeAdList: Int = 1
    private var startPositionNativeAdGrid: Int = 1
    // This holds the subset of yourGames whose lowercased title contains the filter. It is always
    // recomputed from yourGames when either of them changes.
    private var yourGamesFilter: List<Game> = emptyList()
    private var filter: String = ""

    private fun addCarousel(
        carouselId: String,
        label: Int,
        items: List<Game>,
    ) {
        if (isGrid) {
            // Grid ids carry an "isGrid_" prefix, so grid and list models of the same game have
            // distinct ids.
            items.forEach { game ->
                add(
                    GameModel().id("isGrid_" + game.id)
                        .game(game)
                        .gameInteractor(gameInteractor)
                        .coverLoader(coverLoader)
                )

            }
            // The count includes the header when search is on. A header plus 3 games gives 4, so
            // nothing is added. With no header, 3 games give 3, so "insideFooter" pads the count
            // to even.
            if (modelCountBuiltSoFar % 2 != 0) addFooter("insideFooter")
        } else {
            items.forEach { game ->
                    add(
                        GameModel()
                            .layout(R.layout.layout_game_list)
                            .id(game.id)
                            .game(game)
                            .gameInteractor(gameInteractor)
                            .coverLoader(coverLoader)
                    )

            }
        }
    }

    // Each footer needs its own id within a build, which is why "footer" and "insideFooter"
    // differ.
    private fun addFooter(id: String) {
        add(
            FooterModel()
                .id(id)
        )
    }

    private fun addHeader() {
        add(
            HeaderModel().id("Header")
                .textWatcher(this.textWatcher)
                .spanSizeOverride { _, _, _ -> 2 }
        )
    }




    private fun addNativeAds(position: Int) {
        // A null billingClientManager makes the safe call yield null, which is not true, so the ad
        // is still added.
        if (adsManager != null && billingClientManager?.hasLegacyPurchase() != true) add(
            NativeAdModel().id("native$position")
                .adsManager(adsManager).billingClientManager(billingClientManager)
        )
    }

    // This overload takes a delay in milliseconds. A delay of zero or less builds at once;
    // otherwise the build is deferred.
    private fun requestModelBuild(delay: Int) {
        // Cancel any pending runnables from earlier calls so that we don't
        // rebuild more than once.
        cancelPendingModelBuild()

        try {
            // Ignore the request while models are being built.
            if (isBuildingModels()) {
                return
            }

            if (delay <= 0) {
                requestModelBuild()
            } else {
                requestDelayedModelBuild(delay)
            }
        } catch (e: IllegalEpoxyUsage) {
            Timber.d(e)

        } catch (e: Exception) {
            Timber.d(e)

        }
    }

    // Models are added in the order header, games, footer. When a search matches nothing, only the
    // header and the footer remain. An exception is logged, and the models added before it are
    // kept.
    override fun buildModels() {
        try {
            if (enableSearch) addHeader()
            if (yourGames.isNotEmpty()) addCarousel("your_games", R.string.your_games, yourGamesFilter)

            addFooter("footer")

        } catch (e: IllegalEpoxyUsage) {
            Timber.d(e)

        } catch (e: Exception) {
            Timber.d(e)

        }
    }

    // Returns the mode that was just stored, after the rebuild has been scheduled.
    fun changeType(isGrid: Boolean): Boolean {
        this.isGrid = isGrid
        requestModelBuild(UPDATE_DELAY_TIME)
        return this.isGrid
    }

    // Epoxy reports problems it would otherwise only log through this hook, so rethrowing turns
    // them into crashes.
    override fun onExceptionSwallowed(exception: RuntimeException) {
        // Rethrow so errors noticed by Epoxy are not swallowed silently
        throw exception
    }

    fun revertList() {
        // Both lists are reversed together, so the filtered order keeps matching the full list.
        yourGames = yourGames.reversed()
        yourGamesFilter = yourGamesFilter.reversed()
        requestModelBuild(UPDATE_DELAY_TIME)
    }

    fun textChangeFilter(filter: String) {
        // The filter is stored lowercased so that updateListGame can apply it again to later
        // lists.
        this.filter = filter.lowercase()

        // Name and filter are both lowercased, so the case of the query does not matter. An empty
        // filter keeps every game.
        yourGamesFilter = yourGames.filter { it.title.lowercase().contains(this.filter) }
        startPositionNativeAdList = defaultPositionAdList
        startPositionNativeAdGrid = defaultPositionAdGrid
        requestModelBuild(UPDATE_DELAY_TIME)
    }

    fun updateListGame(games: List<Game>) {
        this.yourGames = games
        startPositionNativeAdList = defaultPositionAdList
        startPositionNativeAdGrid = defaultPositionAdGrid

        // Applying the current filter to the new list keeps an active search after a refresh. For
        // example, the filter "mar" still keeps "Mario Kart".
        yourGamesFilter = games.filter {
            it.title.lowercase().contains(filter)
        }

        requestModelBuild(UPDATE_DELAY_TIME)
    }

    companion object {
        /**
         * The delay is in milliseconds and is passed to Epoxy's delayed build.
         */
        const val UPDATE_DELAY_TIME = 160
    }
}
