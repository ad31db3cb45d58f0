/*
 * Shows onboarding pages in a horizontal pager, with a Next button that either moves one page
 * forward or leaves onboarding. From the third page, Next launches the next screen with the
 * onboarding condition and closes this activity. A page-change callback keeps the isUserScrolling
 * flag up to date. The back button is ignored, and the system bars are hidden.
 */
package com.game.boy.mobile.feature.ob.ob2

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.viewpager2.widget.ViewPager2
import onboarding.OnboardingAdapter as OnBoardPagerAdapter
import com.game.boy.databinding.ActivityOnboarding2Binding
import co.solvaza.library.views.base.CommonBaseActivity as BaseActivity
import app.zennoto.launchDsOb2
import viewmodel.DownloadViewModel
import app.remoteconfig.DsCondition
import app.utils.FromScreen

class OnBoard2Activity :
    BaseActivity<ActivityOnboarding2Binding>(ActivityOnboarding2Binding::class.java) {
    /**
     * Created on first access and scoped to this activity; provideViewModel returns this same
     * instance.
     */
    private val viewModel: DownloadViewModel by viewModels()

    override fun provideViewModel(): DownloadViewModel = viewModel

    /**
     * The page callback sets this to true on every scroll-state change and clears it on each
     * scrolled or selected event.
     */
    private var isUserScrolling: Boolean = false

    /**
     * Builds the adapter once, on first access, through the factory object below.
     */
    val adapter: OnBoardPagerAdapter by lazy(OnBoardAdapterFactory)

    private fun initWindow() = configureWindowInsets()

    override fun initView(bundle: Bundle?) {
        initWindow()
        requireBinding().apply {
            setClickAction(btnNext, NextButtonClick(this, this@OnBoard2Activity)::onNextClicked)

            viewPager.adapter = adapter
            viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
            // Keeps one page on each side of the current page attached.
            viewPager.offscreenPageLimit = 1

            viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrollStateChanged(state: Int) {
                    super.onPageScrollStateChanged(state)
                    this@OnBoard2Activity.isUserScrolling = true
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int,
                ) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                    isUserScrolling = false
                }

                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    isUserScrolling = false
                }
            })
        }
    }

    /**
     * Empty override, so the back button does nothing and cannot leave onboarding.
     */
    override fun onBackPressed() {}

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // Hides the status and navigation bars; this runs after super.onCreate.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    private object OnBoardAdapterFactory : Function0<OnBoardPagerAdapter> {
        override fun invoke(): OnBoardPagerAdapter =
            OnBoardPagerAdapter()
    }

    private class FinishOnBoardAction(private val activity: OnBoard2Activity) :
        Function0<Unit> {
        override fun invoke() {
            launchDsOb2(
                activity,
                DsCondition.ONBOARDING,
                fromScreen = FromScreen.ON_BOARDING,
            )
            // Finishing after the launch means the next screen replaces this one rather than
            // stacking on it.
            activity.finish()
        }
    }

    private class NextButtonClick(
        private val binding: ActivityOnboarding2Binding,
        private val activity: OnBoard2Activity
    ) {
        fun onNextClicked(view: View) {
            // The third page is the last one: leave onboarding
            if (binding.viewPager.currentItem + 1 == 3) {
                proceedWith(activity, FinishOnBoardAction(activity))
            } else {
                binding.viewPager.currentItem += 1
            }
        }
    }
}
