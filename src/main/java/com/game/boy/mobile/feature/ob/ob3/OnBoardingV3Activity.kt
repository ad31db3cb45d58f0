/*
 * Runs an onboarding pager with a Next button. Each press moves the ViewPager2 forward one page.
 * On the page at index 2, the press instead gives runWithCallback a block that calls launchDsObV3
 * from onboarding and then finishes this activity.
 */
package com.game.boy.mobile.feature.ob.ob3

import android.os.Bundle
import androidx.activity.viewModels
import androidx.viewpager2.widget.ViewPager2
import com.game.boy.databinding.ActivityObV3Binding
import co.solvaza.library.views.base.CommonBaseActivity as BaseActivity
import onboarding.OnboardingAdapter as OnBoardingPagerAdapter
import app.zennoto.launchDsObV3
import app.ads.ratingInApp as runWithCallback
import viewmodel.DownloadViewModel
import app.remoteconfig.DsCondition
import app.utils.FromScreen
import app.utils.setOnSafeClickListener as setOnClick

class OnBoardingV3Activity : BaseActivity<ActivityObV3Binding>(ActivityObV3Binding::class.java) {

    private val viewModel: DownloadViewModel by viewModels()
    override fun provideViewModel(): DownloadViewModel {
        return viewModel
    }

    val adapter by lazy { OnBoardingPagerAdapter() }

    // Back navigation is disabled during onboarding
    override fun onBackPressed() {

    }

    private fun setupScreen() = configureWindowInsets()

    override fun initView(bundle: Bundle?) {
        setupScreen()
        requireBinding().apply {
            btnNext.setOnClick {
                // currentItem is zero-based, so index 2 plus one equals 3. For example, from index
                // 1 the else branch moves the pager to index 2.
                if (viewPager.currentItem + 1 == 3) {
                    runWithCallback {
                        launchDsObV3(
                            this@OnBoardingV3Activity,
                            fromScreen = FromScreen.ON_BOARDING,
                            dsCondition = DsCondition.ONBOARDING
                        )
                        // finish sits inside the block after the launch, so this activity stays
                        // open until that block runs.
                        finish()
                    }
                } else {
                    viewPager.currentItem = viewPager.currentItem + 1
                }
            }
            viewPager.adapter = adapter
            viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
            // Keeps one neighbouring page on each side attached, so the next page is already laid
            // out.
            viewPager.offscreenPageLimit = 1
        }
    }
}
