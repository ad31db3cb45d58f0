/*
 * Shows every AppTheme in a two-column grid, marks the current theme and locked themes, and sends
 * a tap either to a store screen or to a preview screen. The adapter starts from the theme key
 * stored under PREF_CURRENT_THEME. It then stays in sync by observing that same key through
 * PreferenceProperty and by observing the premium flag. A banner is also set up, and purchase
 * updates write a purchased flag back to the settings repository while ads are enabled.
 */
package com.game.boy.mobile.feature.theme

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.viewModels
import app.themes.ThemeAdapter
import app.subscription.setupBanner
import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsScreen
import app.remoteconfig.DsCondition
import app.tracking.BillingViewModel
import app.tracking.SettingsRepository
import com.game.boy.databinding.ActivityThemeBinding
import com.game.boy.mobile.feature.theme.preview.PreviewThemeActivity
import com.game.boy.mobile.shared.DynamicGridLayoutManager
import co.solvaza.library.views.base.CommonBaseActivity as BaseActivity
import gba.game.emulator.metaverse.R
import app.zennoto.trackEventWithParams as logEvent
import app.zennoto.launchZennoTo as startDirectStoreLocking
import org.koin.android.ext.android.inject
import app.utils.FromScreen
import storage.KeyValueStorage
import app.themes.AppTheme
import viewmodel.DownloadViewModel
import com.game.boy.mobile.shared.EpoxySpacing
import app.ads.PreferenceProperty

/**
 * Màn hình lựa chọn theme cho ứng dụng.
 */
class ThemeActivity : BaseActivity<ActivityThemeBinding>(ActivityThemeBinding::class.java) {

    /**
     * This is the instance handed to the base class through getViewModel.
     */
    private val themeViewModel by viewModels<DownloadViewModel>()

    /** Trạng thái premium để mở khóa theme */
    private val userRepository by inject<BillingViewModel>()

    /** Trạng thái mua hàng để hiển thị quảng cáo */
    private val purchaseManager by inject<SettingsRepository>()

    /** [KeyValueStorage] lưu lựa chọn theme */
    private val preferencesManager by inject<KeyValueStorage>()

    /** Adapter hiển thị danh sách theme */
    private val themeAdapter by lazy {
        // The initial selection falls back to AppTheme.DEFAULT.name when no key is stored. Every
        // tap, with its locked flag, goes to applyTheme.
        ThemeAdapter(
            AppTheme.fromKey(
                preferencesManager.getString(
                    "PREF_CURRENT_THEME",
                    AppTheme.DEFAULT.name,
                )
            ),
            userRepository,
            purchaseManager,
        ) { theme, locked -> applyTheme(theme, locked) }
    }

    /** Preference chứa theme đã chọn */
    private val themePreference by lazy {
        // This uses the same key and default as the adapter's seed, so later changes to the stored
        // theme reach the adapter through observeState.
        PreferenceProperty(
            preferencesManager.getSharedPreferences(),
            "PREF_CURRENT_THEME",
            AppTheme.DEFAULT.name,
        )
    }

    private var optionsMenuItem: MenuItem? = null

    override fun getViewModel(): DownloadViewModel {
        return themeViewModel
    }

    override fun initView(savedInstanceState: Bundle?) {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // observeState touches themeAdapter first, so the lazy adapter is built here, before the
        // RecyclerView takes it.
        observeState()
        setupRecyclerView()
        setupBannerAds()
    }

    /**
     * Hiển thị banner quảng cáo theo trạng thái khách hàng.
     */
    private fun setupBannerAds() {
        binding.layoutBanner.setupBanner(
            purchaseManager,
            userRepository,
            FromScreen.THEME_SCREEN
        )
        userRepository.getPurchases().observe(this) {
            // When ads are disabled, purchase updates are ignored.
            if (!purchaseManager.isAdsEnabled()) return@observe
            // This passes true only when the purchase list is empty and there is no active
            // subscription; one or more purchases give false.
            purchaseManager.setPurchased(
                it.isEmpty() && !userRepository.hasActiveSubscription()
            )
        }
    }

    /**
     * Theo dõi thay đổi preference và premium để cập nhật UI.
     */
    private fun observeState() {
        userRepository.getPremium().observe(this) {
            // Themes are locked exactly when premium is false.
            themeAdapter.setLocked(!it)
        }
        themePreference.observe(this) {
            // Each stored key change is mapped back to a theme through AppTheme.fromKey.
            themeAdapter.setTheme(AppTheme.fromKey(it))
        }
    }

    /**
     * Khởi tạo RecyclerView hiển thị danh sách theme.
     */
    private fun setupRecyclerView() {
        binding.rvTheme.isNestedScrollingEnabled = false
        binding.rvTheme.adapter = themeAdapter
        binding.rvTheme.layoutManager =
            DynamicGridLayoutManager(binding.root.context, 2)
        val spacing = resources.getDimensionPixelSize(R.dimen.grid_spacing)
        EpoxySpacing.applyTo(binding.rvTheme, spacing)
        // The list holds every AppTheme in enum declaration order.
        themeAdapter.submitList(AppTheme.values().toList())
    }

    /**
     * Xử lý sự kiện chọn theme từ người dùng.
     */
    private fun applyTheme(theme: AppTheme, locked: Boolean) {
        // Logging runs before the lock check, so locked and unlocked taps are both recorded, keyed
        // by theme.key.
        logEvent(
            Analytics.selectThemeEvent(),
            mapOf(AnalyticsScreen.themeParam() to theme.key)
        )
        if (locked) {
            // A locked theme opens the store flow with LOCK_THEME as the condition and
            // SELECT_THEME as the source.
            startDirectStoreLocking(
                this,
                false,
                true,
                DsCondition.LOCK_THEME,
                HashMap(mapOf(AnalyticsScreen.sourceParam() to FromScreen.SELECT_THEME.name)),
                fromScreen = FromScreen.SELECT_THEME
            )
            // Returning here keeps a locked theme from reaching the preview screen.
            return
        }
        val intent = Intent(this, PreviewThemeActivity::class.java)
        // The preview gets the enum name, not theme.key, under PREVIEW_THEME.
        intent.putExtra("PREVIEW_THEME", theme.name)
        startActivity(intent)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        optionsMenuItem?.isVisible = false
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation behaves like back, and returning true marks it as handled.
        onBackPressed()
        return true
    }
}
