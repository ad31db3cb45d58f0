package com.game.boy.mobile.feature.categories

import android.os.Bundle
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.findNavController
import com.game.boy.databinding.FragmentOnlyReyclerviewBinding
import com.game.boy.mobile.shared.DynamicGridLayoutManager
import co.solvaza.library.views.base.CommonBaseFragment as BaseFragment
import com.swordfish.lemuroid.lib.library.MetaSystemID
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import app.reload.runInBackground
import app.reload.runOnMainThread
import gba.game.emulator.metaverse.R
import app.tracking.BillingViewModel
import app.tracking.SettingsRepository
import org.koin.android.ext.android.inject
import com.game.boy.mobile.shared.EpoxySpacing
import app.utils.launchOnLifecycle

class CategoriesFragment : BaseFragment<FragmentOnlyReyclerviewBinding>(
    (FragmentOnlyReyclerviewBinding::class.java)
) {
    val  categoriesViewModel: CategoriesViewModel by viewModels {
        CategoriesViewModel.ViewModelFactory(
            database,
            requireContext().applicationContext,
        )
    }
    private val database : RetrogradeDatabase by inject()
    private val adsManager : SettingsRepository by inject()
    private val billingViewModel : BillingViewModel by inject()
    override fun onViewReady(savedInstanceState: Bundle?) {
        initView()
    }
    private fun initView(){
        binding?.also {binding->
            val controller = EpoxyCategoriesController(
                adsManager,
                billingViewModel,
            ) { id ->
                openSystemFilter(id)
            }
            // Rebuild the list only when the repository signals true
            billingViewModel.shouldRefresh().observe(viewLifecycleOwner){
                if (it) {
                    controller.requestModelBuild()
                }
            }
            // Collection starts once the view reaches CREATED, so the first list can arrive before
            // the recycler view below is configured.
            launchOnLifecycle(Lifecycle.State.CREATED) {
                val res=categoriesViewModel.categories()
                res.collect {
                    controller.updateListCate(it)
                    // The empty view follows each emitted list, so it hides again as soon as a
                    // non-empty list arrives.
                    binding.emptyView.root.isVisible =it.isEmpty()
                }
            }
            binding.recyclerView.apply {
                // Off so the list scrolls together with any scrolling parent instead of on its
                // own.
                this.isNestedScrollingEnabled =false
                adapter = controller.adapter
                // Two columns; spacing below uses the grid_spacing dimension in pixels.
                layoutManager = DynamicGridLayoutManager(context, 2)
                val offset = resources.getDimensionPixelSize(R.dimen.grid_spacing)
                EpoxySpacing.applyGridSpacing(this, offset)
            }
        }
    }
    private fun openSystemFilter(system: MetaSystemID) {
        // Extensions are built off the main thread from the database names of every system in the
        // group.
        runInBackground({
            val extensions = system.systemIDs
                .map { it.dbname }
                .toTypedArray()
            val dialog =  SystemFilterDialogs.create(
                extensions = extensions,
                    screen   = context?.getString(system.titleResId),
                )

            // Navigation needs the fragment attached to a host.
            runOnMainThread {
                findNavController().navigate(dialog)
            }
        })
    }
}
