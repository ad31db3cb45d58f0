/*
 * Shows a two-page pager with tabs, where page 0 is the guide and page 1 is the download page.
 * initView sets up the pager first and then subscribes to DownloadPageEvent on the shared RxBus.
 * Each event moves the pager to page 1 on the main thread. The IS_DOWNLOAD argument picks the
 * starting page. A page-change callback logs one analytics event for each page, guarded by a
 * stored flag that is cleared after the first log.
 */
package com.game.boy.mobile.feature.qna.guide_download

import app.guide.GuidePagerAdapter
import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsEvent
import app.remoteconfig.AnalyticsScreen
import android.os.Bundle
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.game.boy.databinding.FragmentDownloadGuideBinding
import com.google.android.material.tabs.TabLayoutMediator
import co.solvaza.library.views.base.CommonBaseFragment as BaseFragment
import app.utils.DownloadPageEvent
import app.tracking.Analytics as RxBus
import app.reload.logDebug
import gba.game.emulator.metaverse.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.android.ext.android.inject
import storage.KeyValueStorage
import app.zennoto.trackEventWithParams
import com.game.boy.mobile.feature.qna.downloadTabValue
import com.game.boy.mobile.feature.qna.guideTabEvent
import com.game.boy.mobile.feature.qna.guideTabValue
import com.game.boy.mobile.feature.qna.screenKey
import viewmodel.DownloadViewModel

class DownloadGuideFragment :
    BaseFragment<FragmentDownloadGuideBinding>(FragmentDownloadGuideBinding::class.java) {
    private val guideViewModel: DownloadViewModel by viewModels()
    private val prefs: KeyValueStorage by inject()
    /**
     * This is the key under which this fragment's disposables are kept in RxBus.disposableMap.
     */
    private fun subscriptionKey() = eventId
    /**
     * If the arguments or the key are missing, the value is false, so the pager starts on page 0.
     */
    private val downloadFlag by lazy { arguments?.getBoolean("IS_DOWNLOAD", false) ?: false }

    private fun subscribeToDownloadEvent() {
        // A container is created only when none exists under the key, so a later call adds its
        // subscription to the same CompositeDisposable.
        if (RxBus.disposableMap[subscriptionKey()] == null) RxBus.disposableMap[subscriptionKey()] = CompositeDisposable()
        logDebug("Rxbus, New event listener: " + subscriptionKey())

        (RxBus.disposableMap[subscriptionKey()] as CompositeDisposable?)?.add(
            RxBus.bus.ofType(DownloadPageEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Smooth-scrolls to the download page; if the binding is already null, the
                    // event is ignored.
                    binding?.viewPager?.setCurrentItem(1, true)
                })
    }

    private fun setupViewPager() {
        binding?.apply {
            // An adapter is created only when none is attached, so running setup again keeps the
            // existing adapter and its pages.
            if (viewPager.adapter == null) {
                viewPager.adapter = GuidePagerAdapter(this@DownloadGuideFragment).apply {
                    // ALLOW lets the adapter's saved state be restored as soon as the adapter is
                    // attached.
                    stateRestorationPolicy =
                        RecyclerView.Adapter.StateRestorationPolicy.ALLOW
                }
            }

            /* đồng bộ tabLayout – viewPager2 */
            TabLayoutMediator(tabLayout, viewPager) { tab, pos ->
                when (pos) {
                    // Any position other than 0 or 1 leaves the tab without text.
                    0 -> tab.text = getString(R.string.guide_tab)
                    1 -> tab.text = getString(R.string.download_tab)
                }
            }.attach()
            // With only two pages and a limit of 1, the off-screen page stays kept alongside the
            // visible one.
            viewPager.offscreenPageLimit = 1

            /* hiển thị tab mặc định */
            viewPager.setCurrentItem(
                if (downloadFlag) 1 else 0,
                false
            )

            viewPager.registerOnPageChangeCallback(object :
                ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // The flag defaults to true, so the first selection of page 0 logs
                    // guideTabValue and stores false. Every later selection of page 0 skips the
                    // event while that stored value remains.
                    if (position == 0 && prefs.getBoolean("PREF_FIRST_TIME_GUIDE", true)) {
                        trackEventWithParams(
                            Analytics.guideTabEvent(),
                            mapOf(
                                AnalyticsScreen.screenKey() to
                                        AnalyticsEvent.guideTabValue()
                            )
                        )
                        prefs.putBoolean(
                            "PREF_FIRST_TIME_GUIDE",
                            false
                        )
                    }
                    // Same as page 0, but for page 1: the first selection logs downloadTabValue
                    // under the same event and clears PREF_FIRST_TIME_DOWNLOAD.
                    if (position == 1 && prefs.getBoolean("PREF_FIRST_TIME_DOWNLOAD", true)) {
                        trackEventWithParams(
                            Analytics.guideTabEvent(),
                            mapOf(
                                AnalyticsScreen.screenKey() to
                                        AnalyticsEvent.downloadTabValue()
                            )
                        )
                        prefs.putBoolean(
                            "PREF_FIRST_TIME_DOWNLOAD",
                            false
                        )
                    }
                }
            })
        }
    }

    /**
     * The pager is built before the subscription exists, so any DownloadPageEvent handled
     * afterwards finds a pager with its adapter already attached.
     */
    override fun initView(savedInstanceState: Bundle?) {
        setupViewPager()
        subscribeToDownloadEvent()
    }
}
