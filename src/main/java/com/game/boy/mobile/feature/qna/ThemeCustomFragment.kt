/*
 * Shows the theme customisation guide by filling the description view from a string resource that
 * holds HTML markup.
 */
package com.game.boy.mobile.feature.qna

import android.os.Bundle
import android.text.Html
import androidx.fragment.app.viewModels
import com.game.boy.databinding.FragmentThemeCustomBinding
import co.solvaza.library.views.base.CommonBaseFragment as BaseFragment
import gba.game.emulator.metaverse.R
import viewmodel.DownloadViewModel

class ThemeCustomFragment : BaseFragment<FragmentThemeCustomBinding>(FragmentThemeCustomBinding::class.java) {

    private val themeViewModel: DownloadViewModel by viewModels()

    override fun onInit(savedInstanceState: Bundle?) {
        // binding is nullable here, so nothing is set when it is absent.
        binding?.run {
            val strGuide = root.context.getString(R.string.guide_theme_custom)
            // FROM_HTML_MODE_LEGACY turns the markup into styled text and separates block-level
            // elements with blank lines.
            tvDescription.text = Html.fromHtml(strGuide, Html.FROM_HTML_MODE_LEGACY)
        }
    }
}
