/*
 * Drives a screen where the user turns save syncing on or off, sets automatic sync, opens the
 * provider's settings and starts a manual sync. setupView stores the core list, paints the
 * controls from preferences and only then attaches listeners and the sync-work observer. Every
 * refresh goes through updateSyncUi, which takes the saved enabled flag and a
 * SyncWorkObserver.SyncState; the settings result and each work event both lead back to it. The
 * syncInProgress and syncSuccessPending fields carry state between those refreshes, the button
 * handler and back navigation.
 */
package com.game.boy.mobile.feature.setttings.save_sync

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.edit
import com.game.boy.databinding.ActivitySaveSyncBinding
import com.game.boy.mobile.feature.dialog.SaveSyncDialog
import com.game.boy.shared.savesync.SaveSyncWork
import co.solvaza.library.views.base.CommonBaseActivity as BaseActivity
import com.swordfish.lemuroid.lib.library.CoreID
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import com.swordfish.lemuroid.lib.savesync.SaveSyncManager
import app.subscription.setupBanner
import app.zennoto.trackEventWithParams as logEvent
import app.zennoto.launchDsSaveSync
import tasks.launchCatching as safeLaunch
import viewmodel.DownloadViewModel
import app.billing.hasLegacyPurchase
import app.ads.setEnabledWithAlpha
import gba.game.emulator.metaverse.R
import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsEvent
import app.remoteconfig.AnalyticsScreen
import app.remoteconfig.DsCondition
import scheduling.SyncWorkObserver
import app.settings.SettingsManager
import app.reload.toSpanned
import app.tracking.BillingViewModel
import app.tracking.SettingsRepository
import app.tracking.Analytics as TrackingAnalytics
import app.utils.FromScreen
import app.utils.ScreenEvent
import app.utils.setGone
import app.utils.setOnSafeClickListener
import app.utils.setVisible
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * The view binding is created by the base activity from ActivitySaveSyncBinding and is reached
 * through binding.
 */
class SaveSyncActivity :
    BaseActivity<ActivitySaveSyncBinding>(ActivitySaveSyncBinding::class.java) {
    private val viewModel: DownloadViewModel by viewModels()
    private val saveSyncManager by inject<SaveSyncManager>()
    private val prefsRepository by inject<SettingsManager>()
    private val purchaseRepository by inject<BillingViewModel>()
    private val database by inject<RetrogradeDatabase>()
    private val subscriptionManager by inject<SettingsRepository>()

    /**
     * Picks which tutorial text is shown; updateSyncUi reads it, so a refresh keeps whichever text
     * the user toggled to.
     */
    private var shortTutorial = true

    /**
     * Registered while the activity is being constructed, as registerForActivityResult requires
     * before start; results from the sync settings screen arrive here.
     */
    private var resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        onActivityResultReceived(result)
    }

    /**
     * Mirrors the last SyncState.inProgress seen by updateSyncUi, and onBackPressed uses it to
     * decide whether to ask before leaving.
     */
    private var syncInProgress = false
    /**
     * Set only when the sync button enqueues work, so the success or failure label appears only
     * for a sync started from this screen.
     */
    private var syncSuccessPending = false

    private fun setUpBannerAndObserve() {
        binding.layoutBanner.setupBanner(
            subscriptionManager,
            purchaseRepository,
            FromScreen.SAVE_SYNC_SCREEN
        )

        purchaseRepository.getPurchases().observe(this) {
            // The ads flag is written only when privacy options are required; otherwise the
            // LiveData update is ignored.
            if (!subscriptionManager.isPrivacyOptionsRequired()) return@observe
            // Ads stay on only if there are no current purchases and no legacy purchase either.
            subscriptionManager.isShowAds = (it.isEmpty() && purchaseRepository.hasLegacyPurchase().not())
        }
    }
    private fun setUpViewListeners() {
        binding.tvTutorial.setOnSafeClickListener {
            shortTutorial = !shortTutorial
            binding.tvTutorial.text = if (shortTutorial) getString(R.string.save_sync_tutorial_short).toSpanned() else getString(
                R.string.save_sync_tutorial_long).toSpanned()
        }
        binding.llConfig.setOnSafeClickListener {
            TrackingAnalytics.post(ScreenEvent.instance)
            openSyncSettings()
        }
        binding.btnSync.setOnSafeClickListener {
            GlobalScope.safeLaunch {
                // Work is queued only when the library holds at least one game; with an empty
                // library the tap does nothing and no result label is expected.
                if (database.gameDao().getAll().isNotEmpty()) {
                    syncSuccessPending = true
                    SaveSyncWork.enqueue(applicationContext)
                }
            }

        }
        binding.smSync.setOnCheckedChangeListener { buttonView, isChecked ->
            enableSaveInGame(isChecked)
        }
        binding.smAuto.setOnCheckedChangeListener { buttonView, isChecked ->
            with(prefsRepository.getPreferenceStore().sharedPreferences().edit()) {
                putBoolean(getString(R.string.pref_key_save_sync_auto), isChecked)
                apply()
            }
        }
    }
    private fun enableSaveInGame(isChecked: Boolean) {
        logEvent(
            Analytics.SAVE_SYNC_GAME_ACTION, mapOf(
                AnalyticsScreen.ACTION to AnalyticsEvent.SAVE_SYNC_SET_UP_GGD
            )
        )
        // Reads the current owned-purchases value without waiting; a null value counts as no
        // subscription, and any product id containing "sync" counts as one.
        val hasSubscription = purchaseRepository.getOwnedPurchases().value
            ?.any { it.products.any { product -> product.contains("sync") } } == true
        if (hasSubscription) {
            with(prefsRepository.getPreferenceStore().sharedPreferences().edit()) {
                putBoolean(getString(R.string.pref_key_save_sync_enable), isChecked)
                apply()
            }
            CoroutineScope(Dispatchers.Main).launch {
                updateSyncUi(
                    prefsRepository.getSaveSyncEnabled(),
                    SyncWorkObserver.SyncState(false, false)
                )
            }
        } else {
            // Unchecking the switch makes a non-subscriber's tap leave the preference untouched
            // while the store opens.
            binding.smSync.isChecked = false
            openStoreFromFragmentWithDefaults(this, DsCondition.SYNC_GAME, screen = FromScreen.SYNC_GAME_SCREEN) {
                // Setting the switch fires its change listener, so enableSaveInGame runs again
                // with true after a purchase.
                binding.smSync.isChecked = true
            }
        }
    }

    /**
     * Passes this screen's condition and source screen to launchDsSaveSync, with onPurchased as
     * its purchase callback.
     */
    private fun openStoreFromFragmentWithDefaults(
        activity: SaveSyncActivity,
        condition: DsCondition,
        screen: FromScreen,
        onPurchased: () -> Unit,
    ) = launchDsSaveSync(activity, condition, fromScreen = screen, purchasedCallBack = onPurchased)

    private fun openSyncSettings() {
        logEvent(Analytics.SAVE_SYNC_GAME_ACTION, mapOf(
            AnalyticsScreen.ACTION to AnalyticsEvent.SAVE_SYNC_OPEN_SYNC_SETTINGS
        ))
        // The settings activity class comes from saveSyncManager; its result is handled by
        // onActivityResultReceived.
        resultLauncher.launch(
            Intent(
                this,
                saveSyncManager.saveSyncSettingsActivityClass
            )
        )
    }

    override fun setupView(savedInstanceState: Bundle?) {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        CoroutineScope(Dispatchers.Main).launch {
            prefsRepository.getPreferenceStore().sharedPreferences().edit {
                // Every CoreID's coreName is saved as the set of cores to sync, replacing any
                // earlier set each time the screen opens.
                putStringSet(getString(R.string.pref_key_save_sync_cores), CoreID.values().map { it.coreName }.toSet())
            }
            // This first paint runs before the listeners are attached, so setting the switches
            // here cannot trigger their handlers.
            updateSyncUi(
                prefsRepository.getSaveSyncEnabled(),
                SyncWorkObserver.SyncState(false, false)
            )
            setUpViewListeners()
            observeSyncEvents()
            setUpBannerAndObserve()
        }

    }

    private fun observeSyncEvents() {
        // Each event refreshes the screen with a fresh read of the enabled preference and the
        // event's SyncState.
        SyncWorkObserver(this)
            .events
            .observe(this) { event ->
                CoroutineScope(Dispatchers.Main).launch {
                    updateSyncUi(
                        prefsRepository.getSaveSyncEnabled(),
                        event.content,
                    )
                }
            }
    }

    private fun updateSyncUi(
        saveInGameEnabled: Boolean,
        syncState: SyncWorkObserver.SyncState
    ) {
        binding.apply {
            CoroutineScope(Dispatchers.Main).launch {
                // Read in its own coroutine, so the auto switch may update after the rest of this
                // method has run.
                smAuto.isChecked = prefsRepository.getSaveSyncAuto()

            }
            smSync.isChecked = saveInGameEnabled
            syncInProgress = syncState.inProgress
            binding.tvTutorial.text = if (shortTutorial) getString(R.string.save_sync_tutorial_short).toSpanned() else getString(R.string.save_sync_tutorial_long).toSpanned()
            tvSetup.text = getString(R.string.settings_save_sync_configure, saveSyncManager.providerName)
            tvSigned.text = saveSyncManager.signedInDescription
            tvKbSystem.text = getString(R.string.settings_save_sync_include_saves_description, saveSyncManager.savesDescription)
            tvManualDescription.text = getString(R.string.settings_save_sync_refresh_description, saveSyncManager.refreshDescription)
            // The settings row is blocked only while a sync runs, while the other controls also
            // need provider support.
            llConfig.setEnabledWithAlpha(!syncState.inProgress)
            llSyncInGame.setEnabledWithAlpha(saveSyncManager.supportsSync && !syncState.inProgress)
            smSync.setEnabledWithAlpha(saveSyncManager.supportsSync && !syncState.inProgress)
            // The auto-sync, manual-sync and sync-button controls additionally require sync to be
            // enabled.
            llAutoSync.setEnabledWithAlpha(saveSyncManager.supportsSync && !syncState.inProgress && saveInGameEnabled)
            smAuto.setEnabledWithAlpha(saveSyncManager.supportsSync && !syncState.inProgress && saveInGameEnabled)
            llManual.setEnabledWithAlpha(saveSyncManager.supportsSync && !syncState.inProgress && saveInGameEnabled)
            btnSync.setEnabledWithAlpha(saveSyncManager.supportsSync && !syncState.inProgress && saveInGameEnabled)
            if (!syncState.inProgress && syncState.success && syncSuccessPending) {
                tvSyncSuccess.setVisible()
                // This branch runs only while the flag is true, so the toggle clears it and the
                // success label appears once per manual sync.
                syncSuccessPending = !syncSuccessPending
            }
            // Only a manual sync whose work failed says so, once.
            if (!syncState.inProgress && syncState.failed && syncSuccessPending) {
                tvSyncFail.setVisible()
                syncSuccessPending = false
            }
            // A running sync hides any earlier result label and shows the progress view.
            if (syncState.inProgress) {
                tvSyncSuccess.setGone()
                tvSyncFail.setGone()
                clProgress.setVisible()
            } else {
                clProgress.setGone()
            }
        }
    }

    override fun onBackPressed() {
        // While a sync is running, ask for confirmation instead of leaving.
        if (syncInProgress) {
            // A dialog already shown under this tag means the press is ignored, so repeated
            // presses never stack dialogs.
            if (supportFragmentManager.findFragmentByTag(SaveSyncDialog::class.java.simpleName) != null) {
                return
            }

            // The dialog is shown only when no fragment transactions were pending at this point.
            if (!supportFragmentManager.executePendingTransactions()) {
                saveSyncDialog.showNow(supportFragmentManager,
                    SaveSyncDialog::class.java.simpleName)
                supportFragmentManager.beginTransaction().commitNow()
            }
            return
        }

        super.onBackPressed()
    }

    /**
     * Confirming disables the sync work and then calls the base back handling directly, skipping
     * the in-progress check above.
     */
    private val saveSyncDialog = SaveSyncDialog {
        SaveSyncWork.disable(applicationContext)
        super.onBackPressed()
    }

    /**
     * The toolbar's Up arrow takes the same path as Back, so a running sync also triggers the
     * confirmation there.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    /**
     * The result contents are not used; returning from settings always repaints with a fresh
     * preference read and an idle SyncState.
     */
    private fun onActivityResultReceived(result: ActivityResult) {
        CoroutineScope(Dispatchers.Main).launch {
            updateSyncUi(
                prefsRepository.getSaveSyncEnabled(),
                SyncWorkObserver.SyncState(false, false)
            )
        }
    }
}
