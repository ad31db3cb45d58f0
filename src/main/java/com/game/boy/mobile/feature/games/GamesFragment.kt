/*
 * Shows games from the local database matching the queries passed in the navigation arguments, in
 * a RecyclerView fed by an Epoxy controller. The view model turns the query list into a flow of
 * games, and initView collects it on the view lifecycle and hands each list to the controller. A
 * header with a title, a grid/list toggle and a reverse button appears only when a title argument
 * is given. The toggle and the span lookup share the gridMode flag.
 */
package com.game.boy.mobile.feature.games

import android.os.Bundle
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.GridLayoutManager
import args.GamesFragmentArgs
import com.game.boy.databinding.FragmentOnlyReyclerviewBinding
import com.game.boy.mobile.feature.games.GamesViewModel.GamesViewModelFactory
import com.game.boy.mobile.shared.DynamicGridLayoutManager
import com.game.boy.mobile.shared.epoxy_games.EpoxyGamesController
import co.solvaza.library.views.base.CommonBaseFragment as BaseFragment
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import covers.CoverLoader
import app.utils.setOnSafeClickListener
import app.utils.setVisible
import gba.game.emulator.metaverse.R
import app.ui.GameInteractor
import kotlinx.coroutines.flow.collectLatest
import org.koin.android.ext.android.inject
import com.game.boy.mobile.shared.EpoxySpacing

class GamesFragment : BaseFragment<FragmentOnlyReyclerviewBinding>(FragmentOnlyReyclerviewBinding::class.java) {

    private val database: RetrogradeDatabase by inject()
    private val gameInteractor: GameInteractor by inject()
    private val coverLoader: CoverLoader by inject()

    private val viewModel: GamesViewModel by viewModels {
        GamesViewModelFactory(database)
    }
    private val args by navArgs<GamesFragmentArgs>()
    /**
     * Read by the span lookup on every layout pass, and it holds the value returned by
     * controller.changeType, not the requested one.
     */
    private var gridMode: Boolean = false
    private val controller by lazy {
        EpoxyGamesController(gameInteractor, coverLoader)
    }

    /**
     * Does nothing once the binding is gone; otherwise it updates gridMode and sets the toggle
     * icon for the requested mode.
     */
    private fun displayGridMode(show: Boolean) {
        val binding = binding ?: return
        gridMode = controller.changeType(show)
        binding.ivDisplaySort.setImageResource(if (show) R.drawable.ic_sort_grid else R.drawable.ic_sort_list)
    }

    private fun initView() {

        val binding = binding ?: return
        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            // collectLatest drops an unfinished update when a newer list arrives.
            viewModel.games.collectLatest {
                controller.updateListGame(it)
            }
        }
        // Setting this state flow makes the view model switch to the database query for these
        // values.
        viewModel.queries.value = args.queries.toList()
        val title = args.title
        // Without a title the header is not made visible and neither sort button gets a listener.
        if (title != null) {
            binding.header.setVisible()
            binding.tvTitle.text = title
            binding.ivDisplaySort.setOnSafeClickListener {
                displayGridMode(!gridMode)
            }
            binding.ivSort.setOnSafeClickListener {
                controller.revertList()
            }
        }
        binding.recyclerView.apply {
            this.isNestedScrollingEnabled = false
            layoutManager = DynamicGridLayoutManager(context, 2)
            // In grid mode each item takes one of the two spans; in list mode it fills the row.
            (layoutManager as GridLayoutManager).spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (gridMode) 1 else 2
                }
            }
            adapter = controller.adapter
            EpoxySpacing.setSpacing(this, this.resources.getDimensionPixelSize(R.dimen.grid_spacing))
        }
        // Requests list mode after the layout manager exists, so the first layout gives each item
        // a full row.
        displayGridMode(false)
    }

    override fun onViewReady(savedInstanceState: Bundle?) {
        initView()
    }

}
