/*
 * Shows the home screen as one vertical RecyclerView whose rows come from an Epoxy controller, fed
 * by HomeViewModel's live data for recent, favorite and own games and for library indexing.
 * setupScreen prepares the list, then the controller's click callbacks, then the observers, and
 * each observer only forwards its data to a matching controller update. When billing becomes
 * ready, the billing manager is handed to the controller and a rebuild is scheduled. Search text
 * from the host arrives through onTextUpdated and filters the controller's content.
 */
package com.game.boy.mobile.feature.home

import com.game.boy.mobile.shared.getBinding
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.tracking.BillingViewModel
import app.tracking.SettingsRepository
import com.airbnb.epoxy.Carousel
import com.game.boy.databinding.FragmentHomeBinding
import com.game.boy.mobile.feature.dialog.ScanDialog
import com.game.boy.mobile.feature.home.epoxy.EpoxyHomeController
import com.game.boy.mobile.feature.main.MainActivity
import com.game.boy.mobile.feature.qna.QnAActivity
import com.game.boy.mobile.feature.see_all.SeeAllActivity
import app.settings.SettingsManager as GameBoySettingsStore
import co.solvaza.library.views.base.CommonBaseFragment as BaseFragment
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import covers.CoverLoader
import com.airbnb.epoxy.EpoxyItemSpacingDecorator as GridSpacingDecoration
import app.ui.GameInteractor
import gba.game.emulator.metaverse.R
import org.koin.android.ext.android.inject
import app.ads.TextChangeListener

class HomeFragment :
    BaseFragment<FragmentHomeBinding>(FragmentHomeBinding::class.java),
    TextChangeListener {
    /**
     * The factory reads the injected database, so it is resolved lazily on first access of
     * viewModel, which happens in observeViewModel.
     */
    private val viewModel: HomeViewModel by viewModels(
        factoryProducer = { HomeViewModel.Factory(requireContext().applicationContext, database) },
    )

    private val database by inject<RetrogradeDatabase>()

    private val settings by inject<GameBoySettingsStore>()

    private val gameRepository by inject<GameInteractor>()

    private val coverLoader by inject<CoverLoader>()

    private val adsManager by inject<SettingsRepository>()

    private val billingClientManager by inject<BillingViewModel>()

    /**
     * Built once per fragment on first use, so the same controller and adapter outlive a destroyed
     * and recreated view.
     */
    private val controller by lazy {
        EpoxyHomeController(
            gameRepository,
            settings,
            coverLoader,
            this,
            adsManager,
            billingClientManager,
        )
    }

    private fun setupActions() {
        controller.apply {
            setScan {
                val dialogFragment =
                    ScanDialog()
                // showNow adds the dialog synchronously to the child manager, so it is tied to
                // this fragment and tagged with the dialog's simple class name.
                dialogFragment.showNow(childFragmentManager, ScanDialog::class.java.simpleName)
                childFragmentManager.beginTransaction().commitNow()
            }

            setClickDownload {
                Intent(activity, QnAActivity::class.java).apply {
                    putExtra("IS_GUIDE", 0)
                    putExtra("IS_DOWNLOAD", true)
                }.let {
                    startActivity(it)
                }
            }

            // The section value comes from the controller callback, and the current grid flag is
            // passed so the list screen opens in the same layout mode.
            setSeeAll {
                Intent(activity, SeeAllActivity::class.java).apply {
                    putExtra("SECTION_TYPE", it)
                    putExtra("IS_GRID", controller.isGrid)
                }.let { intent -> startActivity(intent) }
            }
        }
    }

    private fun setupRecyclerView() {
        getBinding()?.let { binding ->
            Carousel.setDefaultGlobalSnapHelperFactory(null)
            val layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            // Saved scroll position is held back until the adapter has items, so it is not lost
            // while the lists are still loading.
            controller.adapter.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
            binding.rvHome.setNestedScrollingEnabled(false)
            binding.rvHome.layoutManager = layoutManager
            // Drops the adapter once the list is detached from the window
            binding.rvHome.apply {
                if (!ViewCompat.isAttachedToWindow(this)) {
                    adapter = null
                } else {
                    addOnAttachStateChangeListener(
                        object : View.OnAttachStateChangeListener {
                            override fun onViewAttachedToWindow(view: View) = Unit

                            override fun onViewDetachedFromWindow(view: View) {
                                // The listener removes itself first, so it runs at most once;
                                // clearing the adapter detaches the long-lived controller adapter
                                // from this view.
                                this@apply.removeOnAttachStateChangeListener(this)
                                (view as RecyclerView).adapter = null
                            }
                        },
                    )
                }
            }
            binding.rvHome.adapter = controller.adapter
            binding.rvHome.addItemDecoration(
                GridSpacingDecoration(
                    resources.getDimensionPixelSize(R.dimen.grid_spacing),
                ),
            )

            binding.rvHome.addOnScrollListener(
                object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(
                        recyclerView: RecyclerView,
                        newState: Int,
                    ) {
                        super.onScrollStateChanged(recyclerView, newState)

                        when (newState) {
                            // Only the start of a drag hides the keyboard; the cast requires the
                            // host activity to be MainActivity.
                            RecyclerView.SCROLL_STATE_DRAGGING -> {
                                (context as MainActivity).hideKeyboardIfFocused()
                            }
                        }
                    }
                },
            )
            controller.adapter
                .registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                    override fun onItemRangeInserted(
                        positionStart: Int,
                        itemCount: Int,
                    ) {
                        // Only inserts at the head move the view; for example, a row prepended at
                        // position 0 scrolls back to the top, while an insert at position 3 keeps
                        // the current scroll.
                        if (positionStart == 0) {
                            layoutManager.scrollToPosition(0)
                        }
                    }
                })
        }
    }

    private fun observeViewModel() {
        // Each observer is bound to the view lifecycle, so it stops delivering when the view is
        // destroyed.
        viewModel.recents().observe(viewLifecycleOwner) { recents ->
            controller.updateRecents(recents)
        }

        viewModel.favorites().observe(viewLifecycleOwner) { favorites ->
            controller.updateFavorite(favorites)
        }

        viewModel.yourGame().observe(viewLifecycleOwner) { yourGames ->
            controller.updateYourGame(yourGames)
        }

        // Only the wrapped content value is passed on to the controller.
        viewModel.indexing().observe(viewLifecycleOwner) { indexing ->
            controller.updateLibraryIndexingInProgress(indexing.content)
        }

        billingClientManager.billingReady().observe(viewLifecycleOwner) { ready: Boolean ->
            if (ready) {
                controller.setBillingClientManager(billingClientManager)
                // The rebuild waits 250 ms, so updates arriving in that window share one model
                // build.
                controller.requestDelayedModelBuild(250)
            }
        }
    }

    override fun onTextUpdated(text: String?) {
        // Null text is skipped, so the controller keeps filtering by the last non-null text.
        if (text != null) controller.textChangeFilter(text)
    }

    override fun setupScreen(viewInstanceState: Bundle?) {
        // The layout manager and adapter are set before the observers are added, so incoming data
        // always lands in a list that is already wired up.
        setupRecyclerView()
        setupActions()
        // Once per view: the observers live as long as the view does, so resuming adds none.
        observeViewModel()
    }
}
