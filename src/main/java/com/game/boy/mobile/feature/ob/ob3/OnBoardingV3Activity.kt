package com.game.boy.mobile.feature.ob.ob3

import android.os.Bundle
import androidx.activity.viewModels
import androidx.viewpager2.widget.ViewPager2
import com.game.boy.databinding.ActivityObV3Binding
import com.swl.gopro.base_lib.base.BaseActivity
import eb.OnBoardingPagerAdapter
import app.zennoto.ZennoToLauncher
import kc.runWithCallback
import ub.DownloadViewModel
import ud.DsCondition
import wd.FromScreen
import wd.setOnClick

class OnBoardingV3Activity : BaseActivity<ActivityObV3Binding>(ActivityObV3Binding::class.java) {

    private val viewModel: DownloadViewModel by viewModels()
    override fun provideViewModel(): DownloadViewModel {
        return viewModel
    }

    val adapter by lazy { OnBoardingPagerAdapter() }

    // Back navigation is disabled during onboarding
    override fun onBackPressed() {

    }

    override fun initView(bundle: Bundle?) {
        setupScreen()
        requireBinding().apply {
            btnNext.setOnClick {
                // The last page is index 2, so Next on it launches the direct store screen instead
                // of advancing; this assumes the pager holds exactly three pages.
                if (viewPager.currentItem + 1 == 3) {
                    runWithCallback {
                        ZennoToLauncher.launchDsObV3(
                            this@OnBoardingV3Activity,
                            fromScreen = FromScreen.ON_BOARDING,
                            condition = DsCondition.ONBOARDING
                        )
                        // Finishing after the launch removes onboarding from the back stack, so
                        // returning from the store never lands here again.
                        finish()
                    }
                } else {
                    viewPager.currentItem = viewPager.currentItem + 1
                }
            }
            viewPager.adapter = adapter
            viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
            // Keeps one neighbouring page built on each side, so swiping or pressing Next shows an
            // already laid out page.
            viewPager.offscreenPageLimit = 1
        }
    }
}
