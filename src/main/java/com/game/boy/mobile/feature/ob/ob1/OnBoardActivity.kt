/*
 * Runs a three-page onboarding screen on a ViewPager2. The Next button moves to the following
 * page; on the last page it asks for an in-app review and then launches the DS flow and closes the
 * screen. A page-change callback swaps the title and description text and colours for each page,
 * and it posts a screen event whenever the third page is selected. Banner, button and indicator
 * positions are set as fractions of the screen height, and back presses are ignored.
 */
package com.game.boy.mobile.feature.ob.ob1

import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.viewpager2.widget.ViewPager2
import app.ads.ScreenSize
import app.zennoto.launchDsAtLaunch
import app.tracking.Analytics as EventTracker
import app.utils.FromScreen
import app.utils.ScreenEvent
import app.utils.setOnSafeClickListener
import com.game.boy.databinding.ActivityOnboardingBinding
import co.solvaza.library.views.base.CommonBaseActivity as BaseActivity
import gba.game.emulator.metaverse.R
import onboarding.OnboardingAdapter
import viewmodel.DownloadViewModel
import app.remoteconfig.DsCondition

class OnBoardActivity : BaseActivity<ActivityOnboardingBinding>(ActivityOnboardingBinding::class.java) {
    private val viewModel by viewModels<DownloadViewModel>()

    /**
     * An empty override consumes back presses, so onboarding can only be left through the Next
     * button.
     */
    override fun onBackPressed() {}

    private val adapter by lazy { OnboardingAdapter() }
    /**
     * Set true on every scroll-state change, and reset to false on every scroll offset and on
     * every page selection.
     */
    private var userSwiped = false

    override fun initView(savedInstanceState: Bundle?) {
        configureWindowInsets()

        binding.btnNext.setOnSafeClickListener {
            // currentItem is zero-based, so a value of 3 here means the third page, index 2; from
            // index 0 the button moves to index 1.
            when (binding.viewPager.currentItem + 1) {
                3 -> {
                    // Launching and finishing happen inside the review callback, so they run only
                    // after the review request reports back.
                    requestInAppReview(this) {
                        launchDsAtLaunch(this, DsCondition.ONBOARDING, fromScreen = FromScreen.ON_BOARDING)
                        this.finish()
                    }

                }
                else -> {
                    binding.viewPager.currentItem += 1
                }
            }
        }
        binding.apply {
            // The top margins scale with screen height and are truncated by toInt. For a height of
            // 1600, the banner gets 1083, the button 1330 and the dots 1298.
            llBanner.updateLayoutParams<ViewGroup.MarginLayoutParams> { setMargins(0, (ScreenSize.instance.height * 0.6771375).toInt(), 0, 0) }
            btnNext.updateLayoutParams<ViewGroup.MarginLayoutParams> { setMargins(0, (ScreenSize.instance.height * 0.83125).toInt(), 0, 0) }
            dotsIndicator.updateLayoutParams<ViewGroup.MarginLayoutParams> { setMargins(0, (ScreenSize.instance.height * 0.81125).toInt(), 0, 0) }
            viewPager.adapter = adapter
            viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
            // Keeps one neighbouring page on each side created off screen.
            viewPager.offscreenPageLimit = 1
            dotsIndicator.attachTo(viewPager)
        }

        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                userSwiped = true
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                userSwiped = false
            }

            // Index 2 and any higher index take the else branch. The screen event is posted on
            // each selection, so swiping back to the third page posts it again.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                when (position) {
                    0 -> {
                        binding.tvTop.text = getString(R.string.title_ob_1)
                        binding.tvBottom.text = getString(R.string.description_ob_1)
                        binding.tvTop.setTextColor(ContextCompat.getColor(this@OnBoardActivity, R.color.black))
                        binding.tvBottom.setTextColor(ContextCompat.getColor(this@OnBoardActivity, R.color.red_main))
                    }

                    1 -> {
                        binding.tvTop.text = getString(R.string.title_ob_2)
                        binding.tvBottom.text = getString(R.string.description_ob_2)
                        binding.tvTop.setTextColor(ContextCompat.getColor(this@OnBoardActivity, R.color.black))
                        binding.tvBottom.setTextColor(ContextCompat.getColor(this@OnBoardActivity, R.color.red_main))
                    }

                    else -> {
                        EventTracker.post(ScreenEvent.instance)

                        binding.tvTop.text = getString(R.string.title_ob_3)
                        binding.tvBottom.text = getString(R.string.description_ob_3)
                        binding.tvTop.setTextColor(ContextCompat.getColor(this@OnBoardActivity, R.color.red_main))
                        binding.tvBottom.setTextColor(ContextCompat.getColor(this@OnBoardActivity, R.color.black))

                    }
                }

                userSwiped = false
            }
        })
    }
}
