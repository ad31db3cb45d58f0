/*
 * Supplies a two-page ViewPager2 with fragments. Position 1 returns the download tab and any other
 * position returns the guide tab. Both fragments are created once with the adapter and then
 * reused.
 */
package app.guide

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.game.boy.mobile.feature.qna.guide_download.tab.DownloadFragment
import com.game.boy.mobile.feature.qna.guide_download.tab.GuideFragment

class GuidePagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    companion object {
        private const val NUM_PAGE = 2
    }

    private val guideFragment = GuideFragment()
    private val downloadFragment = DownloadFragment()
    override fun getItemCount() = NUM_PAGE
    override fun createFragment(position: Int): Fragment {
        if (position == 1) {
            return downloadFragment
        }
        return guideFragment
    }
}
