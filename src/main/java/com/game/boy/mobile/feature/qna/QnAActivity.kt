/*
 * Hosts the help screens. onInit makes the toolbar the action bar, registers purchase observers,
 * inflates the qna navigation graph with a start destination chosen by the "IS_GUIDE" extra, then
 * wires banner ads. Back and up both pop within the graph while an entry sits below the current
 * one, and otherwise fall through to the activity's default back handling. The billing view
 * model's purchases LiveData feeds both the banner setup and the ads observer.
 */
package com.game.boy.mobile.feature.qna

import android.os.Bundle
import androidx.activity.viewModels
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import com.game.boy.databinding.ActivityQnaBinding
import co.solvaza.library.views.base.CommonBaseActivity as BaseActivity
import gba.game.emulator.metaverse.R
import app.tracking.BillingViewModel
import app.tracking.SettingsRepository
import app.subscription.setupBanner
import org.koin.android.ext.android.getKoin
import viewmodel.DownloadViewModel
import app.utils.FromScreen
import com.android.billingclient.api.Purchase

class QnAActivity : BaseActivity<ActivityQnaBinding>(ActivityQnaBinding::class.java) {

    private val qnaViewModel: DownloadViewModel by viewModels()
    /**
     * Read once on first use; it is -1 when the extra or the whole extras bundle is missing.
     */
    private val guideIndex by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        intent.extras?.getInt("IS_GUIDE", -1) ?: -1
    }
    /**
     * It is false when absent, and it is forwarded only when guideIndex is 0.
     */
    private val downloadFlag by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        intent.extras?.getBoolean("IS_DOWNLOAD", false) ?: false
    }

    /**
     * Both this and adsController are resolved from Koin on first access.
     */
    private val billingViewModel: BillingViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { getKoin().get() }

    private val adsController: SettingsRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { getKoin().get() }

    private fun setupBannerAds() {
        setupBanner(
            binding.layoutBanner,
            adsController,
            billingViewModel,
            FromScreen.QNA_SCREEN
        )
        // This can only lower the flag. While ads are on, any purchase or an active subscription
        // stores false; for example, one purchase makes isEmpty() false. Once ads are off, the
        // check skips on later emissions, so nothing here turns them back on.
        billingViewModel.purchases.observe(this) { purchases ->
            if (adsController.isAdsEnabled()) {
                adsController.setAdsEnabled(
                    purchases.isEmpty() && !billingViewModel.isSubscribed()
                )
            }
        }
    }

    override fun getViewModel(): DownloadViewModel {
        return qnaViewModel
    }

    private fun setupNavigation() = binding.run {
        val navController =
            (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as NavHostFragment).findNavController()
        val navInflater = navController.navInflater
        val graph = navInflater.inflate(R.navigation.qna_navigation)
        // With 0 the graph starts at the download guide and passes both extras as that
        // destination's arguments. With 1 it starts at theme customisation with an empty bundle.
        when (guideIndex) {
            0 -> {
                graph.setStartDestination(R.id.fragmentDownloadGuide)
                navController.setGraph(graph, bundleOf(
                    "IS_GUIDE" to guideIndex,
                    "IS_DOWNLOAD" to downloadFlag
                ))
            }
            1 -> {
                graph.setStartDestination(R.id.fragmentThemeCustom)
                navController.setGraph(graph, bundleOf())
            }
        }
        // An empty top-level set means no destination counts as top level, so the toolbar shows an
        // up arrow even on the start destination.
        val appBarConfiguration = AppBarConfiguration.Builder(emptySet())
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener {
                false
            }.build()
        setupActionBarWithNavController(navController, appBarConfiguration)
    }

    /**
     * An object, not a lambda: a lambda that captures nothing is one instance shared by every help
     * screen, and LiveData refuses one observer for a second screen's lifecycle.
     */
    private fun observePurchases() {
        billingViewModel.purchases.observe(this, object : Observer<List<Purchase>> {
            override fun onChanged(value: List<Purchase>) {}
        })
    }

    override fun onInit(savedInstanceState: Bundle?) {
        // This must run before setupNavigation, because setupActionBarWithNavController drives the
        // support action bar.
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        observePurchases()
        setupNavigation()
        setupBannerAds()
    }

    override fun onBackPressed() {
        // A previous entry means a fragment sits above the start destination, so back pops within
        // the graph; otherwise the activity handles it.
        if (Navigation.findNavController(
                this, R.id.fragmentContainer
            ).previousBackStackEntry != null
        ) {
            Navigation.findNavController(this, R.id.fragmentContainer).popBackStack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * While the graph has an entry to return to, this returns the pop result. Otherwise it runs
     * the back handling, which reaches the activity's default, and reports false.
     */
    override fun onSupportNavigateUp(): Boolean {
        return if (Navigation.findNavController(
                this, R.id.fragmentContainer
            ).previousBackStackEntry != null
        ) {
            Navigation.findNavController(this, R.id.fragmentContainer).popBackStack()
        } else {
            onBackPressed()
            false
        }
    }
}
