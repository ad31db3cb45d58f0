/*
 * Tests the save-sync screen through its binding: the sync switch sends a user without the sync
 * product to DsSaveSyncActivity and turns on once that product's purchase arrives; purchases turn
 * ads off only while privacy options are required; auto sync queues work when a played game
 * returns; manual sync queues work only when games exist, back then asks before cancelling it, and
 * a failing sync shows its error text. Work state is read from WorkManager's unique work named
 * after SaveSyncWork, and settings are resolved from Koin on each access.
 */
package com.game.boy.mobile.feature.setttings.save_sync

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.game.activity.LibraryConfig
import app.settings.SettingsManager
import app.tracking.BillingViewModel
import app.tracking.SettingsRepository
import com.android.billingclient.api.Purchase
import com.game.boy.mobile.ds.ds_unlock_save_sync.DsSaveSyncActivity
import com.game.boy.mobile.feature.dialog.SaveSyncDialog
import com.game.boy.mobile.feature.main.MainActivity
import com.game.boy.shared.savesync.SaveSyncWork
import com.google.android.ump.ConsentInformation.PrivacyOptionsRequirementStatus
import com.google.android.ump.UserMessagingPlatform
import com.swordfish.lemuroid.lib.library.CoreID
import com.swordfish.lemuroid.lib.storage.DirectoriesManager
import gba.game.emulator.metaverse.R
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import testutil.indexTestRom
import testutil.idleMain
import testutil.stopApp

/**
 * The save-sync screen: enabling through the save-sync store, auto sync (a sync as a game
 * ends), manual sync and the stop question while a sync is queued.
 */
@RunWith(RobolectricTestRunner::class)
class SaveSyncActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use resolves the SettingsManager from the current Koin context rather than
     * keeping one from construction.
     */
    private val settings get() = GlobalContext.get().get<SettingsManager>()

    @After
    fun tearDown() = stopApp()

    /**
     * Builds and sets up the screen, then runs pending main-thread work before returning it.
     */
    private fun open() = Robolectric.buildActivity(SaveSyncActivity::class.java).setup().get().also { idleMain() }

    /**
     * States of the unique work named after SaveSyncWork; get() blocks on WorkManager's future,
     * and an empty list means nothing was queued.
     */
    private fun syncWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SaveSyncWork::class.java.simpleName)
        .get().map { it.state }

    @Test
    fun enablingWithoutASyncProductGoesThroughTheStoreWhichEnablesItOnPurchase() {
        val screen = open()
        // Opening the screen stores every core's name as the set of cores to sync.
        val cores = settings.preferenceStore.sharedPreferences
            .getStringSet(app.getString(R.string.pref_key_save_sync_cores), null)
        assertEquals(CoreID.values().map { it.coreName }.toSet(), cores)
        // Without the save-sync product the tap leaves the switch off, keeps sync disabled and
        // starts the save-sync store instead.
        screen.binding.smSync.performClick()
        idleMain()
        assertFalse(screen.binding.smSync.isChecked)
        val store = shadowOf(app).nextStartedActivity
        assertEquals(DsSaveSyncActivity::class.java.name, store.component?.className)
        assertFalse(runBlocking { settings.getSaveSyncEnabled() })

        // The store is built from that intent so it can observe purchases; publishing the
        // save_sync product then turns both the switch and the stored setting on.
        Robolectric.buildActivity(DsSaveSyncActivity::class.java, store).setup()
        GlobalContext.get().get<BillingViewModel>().purchases.value = listOf(
            Purchase(
                """{"orderId":"GPA.2","packageName":"${app.packageName}","productIds":["${app.packageName}.save_sync"],""" +
                    """"purchaseTime":1,"purchaseState":0,"purchaseToken":"s","autoRenewing":true}""",
                ""
            )
        )
        idleMain()
        assertTrue(screen.binding.smSync.isChecked)
        assertTrue(runBlocking { settings.getSaveSyncEnabled() })

        // With sync on, one tap on the auto switch stores auto sync as true.
        screen.binding.smAuto.performClick()
        assertTrue(runBlocking { settings.getSaveSyncAuto() })
    }

    @Test
    fun purchasesTurnTheScreensAdsOffOnlyWhilePrivacyOptionsAreRequired() {
        val ads = GlobalContext.get().get<SettingsRepository>().apply { setAdsEnabled(true) }
        open()
        val purchases = GlobalContext.get().get<BillingViewModel>().purchases
        // One remove-ads purchase is published twice: first while privacy options are not
        // required, when ads stay on, then while they are required, when ads go off.
        val owned = listOf(Purchase("""{"orderId":"GPA.3","productIds":["${app.packageName}.removeads"],""" +
            """"purchaseTime":1,"purchaseState":0,"purchaseToken":"r","autoRenewing":false}""", ""))
        purchases.value = owned
        idleMain()
        assertTrue(ads.isShowAds)
        val consent = UserMessagingPlatform.getConsentInformation(app)
        // The consent status is shared state, so finally sets it back to not required.
        consent.privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.REQUIRED
        try {
            purchases.value = owned
            idleMain()
            assertFalse(ads.isShowAds)
        } finally {
            consent.privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.NOT_REQUIRED
        }
    }

    @Test
    fun autoSyncQueuesASyncWhenAGameEnds() {
        // commit() writes synchronously, so sync is already enabled when the screen opens and the
        // auto switch is turned on.
        settings.preferenceStore.sharedPreferences.edit()
            .putBoolean(app.getString(R.string.pref_key_save_sync_enable), true).commit()
        open().binding.smAuto.performClick()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Launches the indexed game from MainActivity, which starts it for a result.
        GlobalContext.get().get<LibraryConfig>().launchGame(main, indexTestRom(app), false, false)
        idleMain()
        val game = shadowOf(main).nextStartedActivityForResult
        // Returns the game with RESULT_OK and a time-left extra of 1, as a finished game would;
        // this must queue the sync.
        shadowOf(main).receiveResult(game.intent, Activity.RESULT_OK, Intent().putExtra("PLAY_GAME_TIME_LEFT", 1L))
        // Queueing happens off the main thread, so this idles up to 20 times until the work shows
        // up.
        repeat(20) { if (syncWork().isEmpty()) idleMain() }
        assertEquals(listOf(WorkInfo.State.ENQUEUED), syncWork())
    }

    @Test
    fun manualSyncQueuesTheWorkOnlyWithGamesAndSaysNothingFailedAndBackAsksBeforeStoppingIt() {
        val screen = open()
        screen.binding.btnSync.performClick()
        // With no games indexed, the 300 ms wait lets the background check finish; no work is
        // queued and the failure text stays hidden.
        Thread.sleep(300)
        idleMain()
        assertEquals(emptyList<WorkInfo.State>(), syncWork())
        // No sync ran, none failed: nothing says so.
        assertEquals(View.GONE, screen.binding.tvSyncFail.visibility)

        indexTestRom(app)
        screen.binding.btnSync.performClick()
        // Right after the second tap, now with a game indexed, the failure text is still hidden.
        assertEquals(View.GONE, screen.binding.tvSyncFail.visibility)
        // the query, the queueing and the work-state report run off the main thread
        repeat(300) {
            if (screen.binding.clProgress.visibility != View.VISIBLE) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        assertEquals(View.VISIBLE, screen.binding.clProgress.visibility)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), syncWork())

        // Back while a sync is queued shows the stop dialog instead of finishing; its positive
        // button cancels the work and then finishes the screen.
        screen.onBackPressed()
        idleMain()
        val dialog = screen.supportFragmentManager.findFragmentByTag(SaveSyncDialog::class.java.simpleName)
        assertNotNull(dialog)
        assertFalse(screen.isFinishing)
        ((dialog as DialogFragment).dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals(listOf(WorkInfo.State.CANCELLED), syncWork())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aManualSyncThatFailsSaysSo() {
        settings.preferenceStore.sharedPreferences.edit()
            .putBoolean(app.getString(R.string.pref_key_save_sync_enable), true).commit()
        indexTestRom(app)
        // A save file exists, so the sync has something to copy.
        File(GlobalContext.get().get<DirectoriesManager>().getSavesDirectory(), "test.srm").writeText("sram")
        // A file stands where the drive's folder goes, so the sync cannot copy the save there.
        File(app.filesDir, "save-sync").writeText("")
        // The sync waits for a validated network.
        val network = app.getSystemService(ConnectivityManager::class.java)
        // Both capabilities are attached to the current active network through its shadow.
        val online = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, online)
        val screen = open()
        screen.binding.btnSync.performClick()
        // Idles up to 50 times until the failure text shows; the work must have ended FAILED.
        repeat(50) { if (screen.binding.tvSyncFail.visibility != View.VISIBLE) idleMain() }
        assertEquals(listOf(WorkInfo.State.FAILED), syncWork())
        assertEquals(View.VISIBLE, screen.binding.tvSyncFail.visibility)
    }
}
