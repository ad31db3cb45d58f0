/*
 * Checks app start-up: that every Koin root-scope definition can be resolved, and that the remote
 * config applies its defaults offline. It also checks that an advertising id is uploaded to a
 * local DeviceIdServer when tracking is on, and that the reload loop ends after a failure. Finally
 * it checks that workers built by Koin's factory run and queue their follow-up work. Each test
 * uses the App that Robolectric creates from the manifest, and stopApp in tearDown stops it after
 * the test.
 */
package com.game.boy

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.reload.checkReloadData
import app.reload.reloadJob
import app.remoteconfig.ExperimentConfig
import app.settings.SettingsManager
import com.game.boy.shared.library.CancelAllWork
import com.game.boy.shared.library.CoreUpdateWork
import com.game.boy.shared.library.LibraryIndexWork
import com.game.boy.shared.savesync.SaveSyncWork
import com.game.boy.shared.storage.CacheCleanerWork
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.swordfish.lemuroid.lib.storage.DirectoriesManager
import deviceid.DeviceIdServer
import gba.game.emulator.metaverse.R
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import testutil.idleMain
import testutil.koinWorker
import testutil.runWork
import testutil.stopApp
import work.scheduling.WorkScheduler
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** App start: Koin definitions, remote-config defaults, the workers Koin's factory builds and the work the app queues. */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    @After
    fun tearDown() = stopApp()

    @OptIn(KoinInternalApi::class)
    @Test
    fun everyKoinDefinitionCanBeCreated() {
        val koin = GlobalContext.get()
        // Definitions are deduplicated because Koin can register one definition under several
        // keys, such as its secondary types. They are then limited to the root scope, because
        // scoped definitions need a scope to resolve.
        val definitions = koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct()
            .filter { it.scopeQualifier == koin.scopeRegistry.rootScope.scopeQualifier }
            .filterNot { ListenableWorker::class.java.isAssignableFrom(it.primaryType.java) }
        // Requiring more than ten definitions stops an empty or partial module list from letting
        // the loop below pass trivially.
        assertTrue(definitions.size > 10)
        // Each get creates the definition, so a failing constructor or a missing dependency throws
        // and fails the test.
        definitions.forEach { koin.get<Any>(it.primaryType, it.qualifier) }
    }

    @Test
    fun remoteConfigAppliesItsDefaultsWithoutNetwork() {
        val app = RuntimeEnvironment.getApplication() as App
        // Non-default values go in first, so the checks below show the defaults overwrote them: 1
        // becomes 99, false becomes true, and the blank store config gains text containing
        // "items".
        ExperimentConfig.limitRecentGame.second = 1
        ExperimentConfig.isShowAds.second = false
        ExperimentConfig.storeConfig.second = ""
        var loaded: Boolean? = null
        app.reloadRemoteConfig(false) { loaded = it }
        // Idling runs the completion callback posted to the main looper, which sets loaded.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, loaded)
        assertEquals(99, ExperimentConfig.limitRecentGame.second)
        assertEquals(true, ExperimentConfig.isShowAds.second)
        assertTrue(ExperimentConfig.storeConfig.second.toString().contains("items"))
    }

    @Test
    @Config(shadows = [PlayServicesAdvertisingId::class])
    fun aFetchWithAdIdTrackingOnUploadsTheAdvertisingIdToItsServer() {
        val app = RuntimeEnvironment.getApplication() as App
        val server = DeviceIdServer.start(app)
        try {
            app.reloadRemoteConfig(false)
            // the value the console serves before the fetch completes (the stand-in answers what it holds)
            Firebase.remoteConfig.setDefaultsAsync(mapOf("is_tracking_adv_id" to true))
            // Polls up to 100 times at 50 ms intervals, about five seconds, idling the main looper
            // while nothing has arrived; once received is non-empty, the remaining passes do
            // nothing.
            repeat(100) {
                if (server.received.isEmpty()) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(50)
                }
            }
            // Exactly one upload is expected: the shadowed id in upper case, paired with null.
            assertEquals(listOf(PlayServicesAdvertisingId.ID.uppercase() to null), server.received.toList())
        } finally {
            // Stopping the server in finally frees it even when the assertion fails.
            server.stop()
        }
    }

    @Test
    fun theReloadLoopEndsAfterAFailureItDoesNotRetry() {
        val app = RuntimeEnvironment.getApplication() as App
        // no network: the pass throws VerifyException, which is waited out (5 s) and not retried
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Any job left over from app start is cancelled, so the reloadJob read below is the one
        // this call starts.
        reloadJob?.cancel()
        app.checkReloadData(app)
        val job = reloadJob!!
        // The 9 s bound fails the test if the loop keeps running well past the single wait instead
        // of ending.
        runBlocking { withTimeout(9000) { job.join() } }
        // The job must have ended by itself, not by cancellation.
        assertTrue(!job.isCancelled)
    }

    @Test
    fun eachWorkerRunsThroughKoinsFactory() {
        val app = RuntimeEnvironment.getApplication()
        // save sync on, with one save: the sync work copies it to the save-sync drive
        GlobalContext.get().get<SettingsManager>().preferenceStore.sharedPreferences.edit()
            .putBoolean(app.getString(R.string.pref_key_save_sync_enable), true).commit()
        // One save file in the saves directory gives SaveSyncWork something to copy.
        File(GlobalContext.get().get<DirectoriesManager>().getSavesDirectory(), "test.srm").writeText("sram")
        listOf(
            LibraryIndexWork::class, CacheCleanerWork::class, CoreUpdateWork::class, SaveSyncWork::class,
            CancelAllWork::class
        ).forEach { type ->
            val worker = koinWorker(app, type.java)
            assertTrue(type.isInstance(worker))
            val result = worker.runWork()
            // The worker's type and result are in the message, so a failure shows which worker did
            // not succeed.
            assertTrue("${type.simpleName}: $result", result is ListenableWorker.Result.Success)
        }
        // After all the workers run, the save's contents are expected at the same relative path
        // under save-sync/saves in filesDir.
        assertEquals("sram", File(app.filesDir, "save-sync/saves/test.srm").readText())
    }

    @Test
    fun theAppRunsTheCacheCleaningAndAfterEachIndexingTheCoreUpdate() {
        val app = RuntimeEnvironment.getApplication()
        // Only the indexing worker runs here; the cache cleaning and core update are expected to
        // be queued as unique work by the app.
        koinWorker(app, LibraryIndexWork::class.java).runWork()
        for (name in listOf(CacheCleanerWork::class.java.simpleName, WorkScheduler.coreUpdateTag)) {
            val ran = listOf(WorkInfo.State.SUCCEEDED)
            val states = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().map { it.state } }
            // Idles up to 20 times, stopping once the states are exactly one SUCCEEDED, so each
            // unique name must have one finished run.
            repeat(20) { if (states() != ran) idleMain() }
            assertEquals(name, ran, states())
        }
    }
}

/** Play services' advertising-id service, which this host lacks: it answers one id. */
@Implements(AdvertisingIdClient::class)
class PlayServicesAdvertisingId {
    companion object {
        /**
         * Returned with limit-tracking off; the upload test expects this id in upper case.
         */
        const val ID = "38400000-8cf0-11bd-b23e-10b96e40000d"

        @JvmStatic
        @Implementation
        fun getAdvertisingIdInfo(context: Context) = AdvertisingIdClient.Info(ID, false)
    }
}
