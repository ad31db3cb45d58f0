/*
 * Shows the download guide as a two-column Epoxy grid whose first item spans the whole row, with
 * fixed spacing between items. The controller receives a callback that navigates to the list-link
 * screen. No links are passed in here; the view only asks the controller to build its models after
 * a delay.
 */
package com.game.boy.mobile.feature.qna.guide_download.tab

import android.os.Bundle
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import com.game.boy.databinding.LayoutDownloadLinkGuideBinding
import com.game.boy.mobile.feature.qna.guide_download.tab.adapter.EpoxyDownloadController
import com.game.boy.mobile.shared.DynamicGridLayoutManager
import co.solvaza.library.views.base.CommonBaseFragment as BaseFragment
import gba.game.emulator.metaverse.R
import viewmodel.DownloadViewModel
import com.game.boy.mobile.shared.EpoxySpacing
import app.zennoto.navigateSafely

class DownloadFragment :
    BaseFragment<LayoutDownloadLinkGuideBinding>(LayoutDownloadLinkGuideBinding::class.java) {

    val viewModel: DownloadViewModel by viewModels()

    val controller by lazy {
        // The lambda calls navigateSafely with the list-link destination whenever the controller
        // invokes it. Because the property is lazy, the controller is created on its first access
        // in onViewReady.
        EpoxyDownloadController{
            navigateSafely(R.id.fragmentListLink)
        }
    }

    override fun onViewReady(savedInstanceState: Bundle?) {


        binding?.let {
            it.rvLinkDownLoad.apply {
                layoutManager = DynamicGridLayoutManager(context ,2).apply {
                    spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            return if (position == 0) 2 else 1
                        }
                    }
                }
                adapter = controller.adapter

                // Grid spacing between items
                val spacing = resources.getDimensionPixelSize(R.dimen.grid_spacing)
                EpoxySpacing.attach(this, spacing)
            }


            // Epoxy schedules the model build 250 ms later instead of building at once.
            controller.requestDelayedModelBuild(250)

        }
    }
}
