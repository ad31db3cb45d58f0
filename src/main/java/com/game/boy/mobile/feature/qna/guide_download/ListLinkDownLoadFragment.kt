/*
 * Shows a two-column Epoxy grid holding every DownloadLink entry, with the controller built in
 * list mode. onViewReady sets the layout manager and adapter first, then hands the links to the
 * controller, so the grid is ready before models arrive.
 */
package com.game.boy.mobile.feature.qna.guide_download

import android.os.Bundle
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import com.game.boy.databinding.FragmentListLinkDownloadBinding
import com.game.boy.mobile.feature.qna.guide_download.tab.adapter.EpoxyDownloadController
import com.game.boy.mobile.shared.DynamicGridLayoutManager
import co.solvaza.library.views.base.CommonBaseFragment as BaseFragment
import app.guide.DownloadLink
import viewmodel.DownloadViewModel

class ListLinkDownLoadFragment :
    BaseFragment<FragmentListLinkDownloadBinding>(FragmentListLinkDownloadBinding::class.java) {

    val viewModel: DownloadViewModel by viewModels()

    val controller by lazy { EpoxyDownloadController(isList = true) }

    override fun onViewReady(savedInstanceState: Bundle?) {


        binding?.let {
            it.rvLinkDownLoad.apply {
                layoutManager = DynamicGridLayoutManager(context ,2).apply {
                    spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            // Position 0 takes both spans and fills a whole row; each later item
                            // takes one span, giving two per row.
                            return if (position == 0) 2 else 1
                        }
                    }
                }
                adapter = controller.adapter
            }


            // values() keeps enum declaration order, so the first constant lands in the full-width
            // slot.
            controller.updateLinks(DownloadLink.values().toList())

        }
    }
}
