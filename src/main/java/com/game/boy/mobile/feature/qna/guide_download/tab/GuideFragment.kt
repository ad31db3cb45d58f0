/*
 * Shows a download guide with three tabs: a scrolling step-by-step guide and two sections that
 * each open a tutorial video in PlayVideoActivity. onLateSetup builds the tabs and wires the start
 * button. Selecting a tab switches which of the three containers is visible, based on the tab's
 * id. The start button records an analytics event once, using a flag kept in KeyValueStorage, and
 * posts DownloadPageEvent on every tap.
 */
package com.game.boy.mobile.feature.qna.guide_download.tab

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import androidx.fragment.app.viewModels
import com.game.boy.databinding.LayoutDownloadGameGuideBinding
import com.google.android.material.tabs.TabLayout
import co.solvaza.library.views.base.CommonBaseFragment as BaseFragment
import app.zennoto.trackEvent
import app.tracking.Analytics as AppEvents
import gba.game.emulator.metaverse.R
import org.koin.android.ext.android.inject
import storage.KeyValueStorage
import app.remoteconfig.Analytics
import app.utils.DownloadPageEvent
import app.utils.setGone
import app.utils.setInvisible
import app.utils.setOnSafeClickListener
import app.utils.setVisible
import viewmodel.DownloadViewModel

class GuideFragment :
    BaseFragment<LayoutDownloadGameGuideBinding>(LayoutDownloadGameGuideBinding::class.java) {
    val viewModel by viewModels<DownloadViewModel>()
    /**
     * Injected through Koin; holds the first-tap flag read and written by bindStartButton.
     */
    private val keyValueStorage by inject<KeyValueStorage>()

    override fun onLateSetup(savedInstanceState: Bundle?) {
        setupTabs()
        bindStartButton()
    }

    fun bindStartButton() {
        binding?.btnStartDownload?.setOnSafeClickListener {
            // Tracked only on the first tap
            if (keyValueStorage.getBoolean("PREF_FIRST_TIME_DOWNLOAD_BUTTON", true)) {
                trackEvent(Analytics.instance.tutorialGuideDownload)
                keyValueStorage.putBoolean("PREF_FIRST_TIME_DOWNLOAD_BUTTON", false)
            }
            // Runs on every tap, whether or not the event was tracked.
            AppEvents.post(DownloadPageEvent)
        }
    }

    /**
     * Hides the step-by-step and scan content and shows the download card, then wires the card to
     * play the download tutorial.
     */
    private fun showDownloadSection() {
        binding?.apply {
            clScan.setInvisible()
            scrollView.setInvisible()
            clDownload.setVisible()

            cvDownload.setOnSafeClickListener {
                val intent = Intent(context, PlayVideoActivity::class.java)
                // Passes the raw resource id under "ID_VIDEO" for the player activity to read.
                intent.putExtra("ID_VIDEO", R.raw.tutorial_download)
                startActivity(intent)
            }
        }
    }

    private fun showScanSection() {
        binding?.apply {
            clDownload.setInvisible()
            scrollView.setInvisible()
            clScan.setVisible()

            cvScan.setOnSafeClickListener {
                val intent = Intent(context, PlayVideoActivity::class.java)
                intent.putExtra("ID_VIDEO", R.raw.tutorial_scan_game)
                startActivity(intent)
            }
        }
    }

    /**
     * The ids 1 to 3 set here are the values the when in onTabSelected matches, so both must
     * change together.
     */
    fun setupTabs() {
        binding?.apply {
            // Create tabs programmatically
            tabLayout.newTab().let {
                // Each tab inflates its own tab_text view without a parent.
                it.customView = LayoutInflater.from(root.context)
                    .inflate(R.layout.tab_text, null, false)
                it.id = 1
                it.text = "Step by Step"
                tabLayout.addTab(it)
            }

            tabLayout.newTab().let {
                it.customView = LayoutInflater.from(root.context)
                    .inflate(R.layout.tab_text, null, false)
                it.id = 2
                it.text = "Download game video"
                tabLayout.addTab(it)
            }
            tabLayout.newTab().let {
                it.customView = LayoutInflater.from(root.context)
                    .inflate(R.layout.tab_text, null, false)
                it.id = 3
                it.text = "Scan games video"
                tabLayout.addTab(it)
            }
            // The listener is added after the tabs, so TabLayout's automatic selection of the
            // first tab does not reach it, and the layout's own visibility applies at start.
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {

                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // A null tab or any other id leaves the visibility unchanged.
                    when (tab?.id) {
                        1 -> {
                            // The step-by-step tab hides the video sections with setGone, while
                            // the other tabs use setInvisible.
                            clDownload.setGone()
                            clScan.setGone()
                            scrollView.setVisible()
                        }

                        2 -> {
                            showDownloadSection()
                        }

                        3 -> {
                            showScanSection()
                        }
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {

                }

            })
        }
    }

}
