/*
 * Builds its RecyclerView in code, with no layout file. A two-column grid manager has a span
 * lookup that reads the controller's mode, the adapter comes from the Epoxy controller, and the
 * game flow comes from the view model by section. The flow is collected only while the screen is
 * started, and each emission replaces the controller's list.
 */
package com.game.boy.mobile.feature.see_all

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.GameInteractor
import com.game.boy.mobile.shared.DynamicGridLayoutManager
import com.game.boy.mobile.shared.epoxy_games.EpoxyGamesController
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import covers.CoverLoader
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * Lists every game of one home section (SECTION_TYPE), in the grid or list layout the home screen
 * had (IS_GRID).
 */
class SeeAllActivity : AppCompatActivity() {
    private val database: RetrogradeDatabase by inject()
    private val gameInteractor: GameInteractor by inject()
    private val coverLoader: CoverLoader by inject()
    /**
     * The factory needs the injected database, and viewModels creates the model lazily on first
     * access.
     */
    private val viewModel: GameListViewModel by viewModels {
        GameListViewModel.GameListViewModelFactory(database)
    }
    /**
     * This is lazy, so the span lookup, the adapter and the collector all share this one
     * controller.
     */
    private val controller by lazy { EpoxyGamesController(gameInteractor, coverLoader) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra defaults to the grid layout.
        val isGrid = intent.getBooleanExtra("IS_GRID", true)
        val recyclerView = RecyclerView(this)
        recyclerView.layoutManager = DynamicGridLayoutManager(this, 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // The span is read at layout time. In grid mode an item takes 1 of the 2 columns,
                // and in list mode it takes spanCount (2), so each row holds one item.
                override fun getSpanSize(position: Int): Int = if (controller.isGrid) 1 else spanCount
            }
        }
        recyclerView.adapter = controller.adapter
        setContentView(recyclerView)
        // The layout is switched after the adapter is attached.
        controller.changeType(isGrid)
        // A missing or unknown section type falls back to all games.
        val games = when (intent.getIntExtra("SECTION_TYPE", SECTION_ALL)) {
            SECTION_RECENTS -> viewModel.combinedGames
            SECTION_FAVORITES -> viewModel.favoriteGames
            else -> viewModel.allGames
        }
        lifecycleScope.launch {
            // Collection is cancelled when the activity stops, and the flow is collected anew when
            // it starts again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                games.collect { controller.updateListGame(it) }
            }
        }
    }

    companion object {
        const val SECTION_RECENTS = 0
        const val SECTION_FAVORITES = 1
        const val SECTION_ALL = 2
    }
}
