package com.game.boy.mobile.feature.game

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import app.game.activity.BaseGameActivity
import app.game.activity.LibraryConfig
import com.swordfish.lemuroid.lib.cheat.CheatCode
import com.swordfish.lemuroid.lib.cheat.CheatManager
import com.swordfish.lemuroid.lib.library.SystemCoreConfig
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import com.swordfish.lemuroid.lib.library.db.entity.Game
import com.swordfish.lemuroid.lib.saves.SavesManager
import com.swordfish.lemuroid.lib.saves.StatesManager
import com.swordfish.libretrodroid.GLRetroView
import gba.game.emulator.metaverse.R
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testutil.indexTestRom
import testutil.stopApp

/**
 * Playing a game (issue 8): a ROM written into the chosen folder is indexed and listed, launched through
 * LibraryConfig into GameActivity, played, saved on back, restored with its cheats, or refused when broken.
 */
@RunWith(RobolectricTestRunner::class)
class GameActivityTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    private fun indexRom(corrupt: Boolean = false): Game = indexTestRom(app, corrupt)

    /** Launches [game] as the app does and starts the GameActivity it asks for; waits until it runs or ends. */
    private fun play(game: Game, loadSave: Boolean): GameActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        koin<LibraryConfig>().launchGame(host, game, loadSave, false)
        val started = waitFor { shadowOf(host).nextStartedActivityForResult }!!
        assertEquals(LibraryConfig.REQUEST_PLAY_GAME, started.requestCode)
        val activity = Robolectric.buildActivity(GameActivity::class.java, started.intent).setup().get()
        waitFor { activity.isFinishing || activity.findViewById<View>(R.id.loadingView).visibility == View.GONE }
        return activity
    }

    private fun view(activity: Activity): GLRetroView? =
        activity.findViewById<FrameLayout>(R.id.gameContainer).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
            .filterIsInstance<GLRetroView>().firstOrNull()

    private fun <T> waitFor(value: () -> T?): T? {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.takeIf { it != false }?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun coreConfig(activity: Activity) =
        activity.intent.getSerializableExtra(BaseGameActivity.EXTRA_SYSTEM_CORE_CONFIG) as SystemCoreConfig

    @After
    fun tearDown() = stopApp()

    @Test
    fun indexedRomIsListedLaunchedAndSavedOnBack() {
        val game = indexRom()
        assertEquals("test", game.title)
        val activity = play(game, false)
        // Robolectric 4.18 on SDK 35 gives key events no InputDevice, which the activity's key filter needs.
        view(activity)!!.sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)

        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertTrue(waitFor { activity.isFinishing } == true)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.hasExtra("PLAY_GAME_TIME_LEFT"))
        runBlocking {
            assertEquals(1, ByteBuffer.wrap(koin<SavesManager>().getSaveRAM(game)!!).int)
            assertNotNull(koin<StatesManager>().getAutoSave(game, coreConfig(activity).coreID))
        }
    }

    @Test
    fun reopeningRestoresTheAutosaveAndAppliesSavedCheats() {
        val game = indexRom()
        val first = play(game, false)
        view(first)!!.sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)
        @Suppress("DEPRECATION")
        first.onBackPressed()
        waitFor { first.isFinishing }
        val coreID = coreConfig(first).coreID
        runBlocking {
            koin<CheatManager>().saveCheats(game, coreID, arrayOf(CheatCode(0, "lives", true, "01FF-D1C3")))
        }
        // Without its save RAM, the game only gets its progress back from the autosave.
        File(app.filesDir, "saves/test.srm").delete()

        val again = play(runBlocking { koin<RetrogradeDatabase>().gameDao().getAll().single() }, true)
        val view = view(again)!!
        assertEquals(1, waitFor { ByteBuffer.wrap(view.serializeSRAM()).int.takeIf { it == 1 } })
        assertEquals(true to "01FF-D1C3", waitFor { view.cheats[0] })
    }

    @Test
    fun corruptOrMissingRomEndsWithTheLoadError() {
        val message = app.getString(R.string.game_loader_error_load_game)
        val corrupt = play(indexRom(corrupt = true), false)
        assertTrue(corrupt.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(corrupt).resultCode)
        assertEquals(message, ShadowToast.getTextOfLatestToast())

        val game = indexRom()
        File(Uri.parse(game.fileUri).path!!).delete()
        val missing = play(game, false)
        assertTrue(missing.isFinishing)
        assertEquals(message, ShadowToast.getTextOfLatestToast())
    }
}
