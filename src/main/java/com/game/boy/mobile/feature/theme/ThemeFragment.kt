/*
 * Shows every AppTheme in a two-column grid, marks the stored current theme and locks entries for
 * non-premium users. A tap either opens a store screen or starts a theme preview. initView
 * registers observers first and then fills the list. The adapter reads the current theme once from
 * the "PREF_CURRENT_THEME" key of themeStore and gets applyTheme as its tap callback. Later
 * changes to premium state and to that same key reach the adapter through observers tied to the
 * view lifecycle.
 */
package com.game.boy.mobile.feature.theme

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import com.game.boy.databinding.FragmentThemeBinding
import com.game.boy.mobile.feature.theme.preview.PreviewThemeActivity
import com.game.boy.mobile.shared.DynamicGridLayoutManager
import co.solvaza.library.views.base.CommonBaseFragment as BaseFragment
import gba.game.emulator.metaverse.R
import org.koin.android.ext.android.inject
import app.tracking.BillingViewModel
import app.tracking.SettingsRepository
import app.themes.AppTheme
import app.ads.PreferenceProperty
import app.themes.ThemeAdapter
import storage.KeyValueStorage
import viewmodel.DownloadViewModel
import com.game.boy.mobile.shared.EpoxySpacing
import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsScreen
import app.remoteconfig.DsCondition
import app.utils.FromScreen
import app.zennoto.launchZennoTo
import app.zennoto.trackEventWithParams as logEvent

class ThemeFragment :
    BaseFragment<FragmentThemeBinding>(
        FragmentThemeBinding::class.java
    ) {

    private val viewModel: DownloadViewModel by viewModels()

    private val themeRepository: BillingViewModel by inject()
    private val settingsRepository: SettingsRepository by inject()
    private val themeStore: KeyValueStorage by inject()

    /**
     * Built on first access, which happens in observeData, and falls back to AppTheme.DEFAULT's
     * name when nothing is stored under the key.
     */
    private val themeAdapter by lazy {
        ThemeAdapter(
            AppTheme.fromName(
                themeStore.getString("PREF_CURRENT_THEME", AppTheme.DEFAULT.name)
            ),
            themeRepository,
            settingsRepository,
            { theme, isAllLock -> applyTheme(theme, isAllLock) }
        )
    }

    /**
     * Wraps the same key the adapter read at creation, so the adapter's selection follows any
     * later write to that key.
     */
    private val themePreference by lazy {
        PreferenceProperty(
            themeStore.getPreferences(),
            "PREF_CURRENT_THEME", AppTheme.DEFAULT.name
        )
    }

    override fun initView(savedInstanceState: Bundle?) {
        observeData()
        setupThemeList()
    }

    private fun observeData() {
        // The lock flag is the inverse of premium, so a premium user sees no locked items.
        themeRepository.isPremiumMode()
            .observe(viewLifecycleOwner) { isPremium ->
                themeAdapter.setLocked(!isPremium)
            }

        themePreference.observe(viewLifecycleOwner) { themeName ->
            themeAdapter.setSelectedTheme(AppTheme.fromName(themeName))
        }
    }

    private fun setupThemeList() {
        binding?.apply {
            rvTheme.apply {
                isNestedScrollingEnabled = false
                adapter = themeAdapter

                // Two spans per row, so an ordinary theme cell takes half the width.
                layoutManager = DynamicGridLayoutManager(root.context, 2)
                (layoutManager as GridLayoutManager).spanSizeLookup =
                    object : GridLayoutManager.SpanSizeLookup() {
                        // The item after the last theme fills the whole row
                        override fun getSpanSize(position: Int): Int {
                            // Theme positions run from 0 to size minus one. For example, with 9
                            // themes, positions 0 to 8 take one span each and position 9 takes
                            // both.
                            return if (position == themeAdapter.getItems().size) 2 else 1
                        }
                    }

                EpoxySpacing.attach(
                    this,
                    this@ThemeFragment.resources.getDimensionPixelSize(R.dimen.grid_spacing),
                )
            }

            // The items are all enum constants in declaration order. The current selection was
            // already set when the lazy adapter was built.
            themeAdapter.setItems(AppTheme.values().toList())
        }
    }

    /**
     * Copies the read-only map into a new HashMap before handing it to launchZennoTo.
     */
    private fun launchDirectStore(
        context: Context?,
        isCloseApp: Boolean,
        isNavigateDashBoard: Boolean,
        condition: DsCondition,
        analyticsEvent: Map<String, String>,
        fromScreen: FromScreen,
    ) = launchZennoTo(context, isCloseApp, isNavigateDashBoard, condition, HashMap(analyticsEvent), fromScreen = fromScreen)

    private fun applyTheme(theme: AppTheme, isAllLock: Boolean) {
        // The event is logged before the lock check, so taps on locked themes are counted as well.
        logEvent(
            Analytics.selectThemeEvent(),
            mapOf(AnalyticsScreen.themeParam() to theme.trackingName()),
        )
        // When the adapter reports a lock, this opens the store with LOCK_THEME and SELECT_THEME
        // as the source instead of the preview.
        if (isAllLock) {
            launchDirectStore(
                context,
                isCloseApp = false,
                isNavigateDashBoard = true,
                condition = DsCondition.LOCK_THEME,
                analyticsEvent = mapOf(
                    AnalyticsScreen.fromScreenParam() to FromScreen.SELECT_THEME.name
                ),
                fromScreen = FromScreen.SELECT_THEME
            )
            return
        }

        // Only the enum name travels in the extra. This method never writes PREF_CURRENT_THEME
        // itself.
        val intent = Intent(context, PreviewThemeActivity::class.java).apply {
            putExtra(
                "PREVIEW_THEME",
                theme.name
            )
        }
        startActivity(intent)
    }
}
