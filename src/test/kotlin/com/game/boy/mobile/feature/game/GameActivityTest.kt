/*
 * Drives the game screen end to end under Robolectric. Each test indexes the test ROM, launches it
 * through the Koin-provided LibraryConfig so the real intent reaches GameActivity, and then acts
 * through key events, the game menu and the activity-result round trips. All helpers share the
 * main looper: waitFor idles it and polls, press sends key events whose device is set through the
 * shadow, and throughMenu hands the menu's and the interstitial's results back to the game. Saves,
 * states and cheats are then read back through the Koin managers and through the GLRetroView in
 * the game container. tearDown puts the lock style back to 2 and stops the app, so each test
 * starts fresh.
 */
package com.game.boy.mobile.feature.game

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import app.cheats.ui.CheatAdapter
import app.game.activity.BaseGameActivity
import app.game.activity.LibraryConfig
import app.remoteconfig.ExperimentConfig
import app.tracking.BillingViewModel
import com.game.boy.mobile.feature.gamemenu.GameMenuActivity
import com.game.boy.mobile.feature.gamemenu.cheat.DialogAddCheat
import com.game.boy.mobile.feature.lock_premium_case_1.LockFreeToPlayActivity
import com.game.boy.mobile.feature.lock_premium_case_2.LockBannerActivity
import com.game.boy.shared.InterAdsActivity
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
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testutil.idleMain
import testutil.indexTestRom
import testutil.stopApp

/**
 * Playing a game: a ROM written into the chosen folder is indexed and listed, launched through
 * LibraryConfig into GameActivity, played with a pad or keyboard, saved on back and restored; slots and cheats
 * through the game menu; the premium lock timers; a broken ROM refused.
 */
@RunWith(RobolectricTestRunner::class)
class GameActivityTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use shadows the main looper afresh rather than holding one captured
     * shadow.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Resolves from the global Koin context the application started; the type comes from the call
     * site, as in koin<SavesManager>().
     */
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    /**
     * With the default false the ROM is playable; true asks indexTestRom for a broken one.
     */
    private fun indexRom(corrupt: Boolean = false): Game = indexTestRom(app, corrupt)

    /** Launches [game] as the app does and starts the GameActivity it asks for; waits until it runs or ends. */
    private fun play(game: Game, loadSave: Boolean): GameActivity {
        // A bare hosting Activity lets the started intent be read from its shadow instead of
        // really opening the game.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        koin<LibraryConfig>().launchGame(host, game, loadSave, false)
        // Polled because the launch may start the activity only after posted work; the !! fails
        // the test if nothing starts within waitFor's 200 rounds.
        val started = waitFor { shadowOf(host).nextStartedActivityForResult }!!
        assertEquals(LibraryConfig.REQUEST_PLAY_GAME, started.requestCode)
        val activity = Robolectric.buildActivity(GameActivity::class.java, started.intent).setup().get()
        // Waits either for the load error to finish the activity or for the loading view to hide;
        // the result is ignored, so on a timeout the later assertions fail instead.
        waitFor { activity.isFinishing || activity.findViewById<View>(R.id.loadingView).visibility == View.GONE }
        return activity
    }

    /**
     * Looks only at the direct children of gameContainer and yields null while no GLRetroView has
     * been added yet.
     */
    private fun view(activity: Activity): GLRetroView? =
        activity.findViewById<FrameLayout>(R.id.gameContainer).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
            .filterIsInstance<GLRetroView>().firstOrNull()

    /**
     * Up to 200 rounds, each idling the main looper, then reading value and sleeping 20 ms so
     * background threads can progress. It returns the first result that is neither null nor false,
     * else null, so a Boolean check yields true or null and callers compare with == true.
     */
    private fun <T> waitFor(value: () -> T?): T? {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.takeIf { it != false }?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    /**
     * The cast throws if the intent carries no SystemCoreConfig; its coreID keys the states and
     * cheats read below.
     */
    private fun coreConfig(activity: Activity) =
        activity.intent.getSerializableExtra(BaseGameActivity.EXTRA_SYSTEM_CORE_CONFIG) as SystemCoreConfig

    /** An external input device with [sources], as a key event names it. */
    private fun device(id: Int, sources: Int): InputDevice =
        InputDevice.Builder().setId(id).setName("device$id").setDescriptor("device$id").setSources(sources).build()

    /**
     * Gamepad with id 5; a keyboard with id 6 is made where it is used.
     */
    private val pad = device(5, InputDevice.SOURCE_GAMEPAD)

    /** Presses [keys] together on [device], then releases them; returns the key the view got last while pressed. */
    private fun press(activity: Activity, device: InputDevice, vararg keys: Int): GLRetroView.KeyInput? {
        // Robolectric's key events name their device through the shadow.
        fun send(action: Int) = keys.forEach {
            // Zero down and event times, repeat count, meta state and scan code; only the action,
            // key code and device id matter here.
            activity.dispatchKeyEvent(KeyEvent(0, 0, action, it, 0, 0, device.id, 0).also { e -> shadowOf(e).setDevice(device) })
        }
        // Every key goes down before any goes up, so a combination such as the two thumb buttons
        // is held together.
        send(KeyEvent.ACTION_DOWN)
        looper.idle()
        // Read between down and up, so it is the key the view holds as pressed; null when there is
        // no view.
        val received = view(activity)?.lastKeyEvent
        send(KeyEvent.ACTION_UP)
        looper.idle()
        return received
    }

    private fun button(root: View, text: String): View? = when {
        root is Button && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { button(root.getChildAt(it), text) }
        else -> null
    }

    /**
     * Opens the game menu with the pad's shortcut, taps the buttons [labels] in turn, lets [inMenu] act, then hands
     * the menu's result to the game, and, for a save or load, the result of the interstitial the game shows first.
     */
    private fun throughMenu(game: GameActivity, vararg labels: String, inMenu: (GameMenuActivity) -> Unit = {}) {
        // Holding both thumb buttons together is the shortcut that opens the menu.
        press(game, pad, KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR)
        // Reading the next started activity consumes it from the shadow's queue.
        val request = shadowOf(game).nextStartedActivityForResult
        assertEquals(GameMenuActivity::class.java.name, request.intent.component?.className)
        val menu = Robolectric.buildActivity(GameMenuActivity::class.java, request.intent).setup().get()
        // Idles before each click so the screen opened by the previous click is in place; the !!
        // fails the test when a label is absent.
        labels.forEach { looper.idle(); button(menu.window.decorView, it)!!.performClick() }
        looper.idle()
        inMenu(menu)
        // Each path must end with the menu finishing itself, or there is no result to return.
        assertTrue(menu.isFinishing)
        // Replays the menu's result into the game's onActivityResult as if the menu had closed.
        shadowOf(game).receiveResult(request.intent, shadowOf(menu).resultCode, shadowOf(menu).resultIntent)
        // Only a result holding the save/load extra makes the game start the interstitial; every
        // other menu choice stops here.
        if (!shadowOf(menu).resultIntent.hasExtra("RESULT_MENU_SAVE_LOAD")) return
        val ads = waitFor { shadowOf(game).nextStartedActivityForResult }!!
        assertEquals(InterAdsActivity::class.java.name, ads.intent.component?.className)
        val shown = Robolectric.buildActivity(InterAdsActivity::class.java, ads.intent).setup().get()
        // Forwards whatever result the interstitial set during setup so the game can go on with
        // the save or load.
        shadowOf(game).receiveResult(ads.intent, shadowOf(shown).resultCode, shadowOf(shown).resultIntent)
    }

    @After
    fun tearDown() {
        // lockPremiumStyle 2 is the style under which the lock test's first game opens
        // LockBannerActivity; a test that sets 1 must not leak it into the next.
        ExperimentConfig.lockPremiumStyle.second = 2
        stopApp()
    }

    @Test
    fun indexedRomIsListedLaunchedPlayedAndSavedOnBack() {
        val game = indexRom()
        // indexTestRom names the ROM "test", which also names its save file below.
        assertEquals("test", game.title)
        val activity = play(game, false)
        // Action down, button A and 0 is exactly what the view must report for both presses below.
        val buttonA = GLRetroView.KeyInput(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0)
        assertEquals(buttonA, press(activity, pad, KeyEvent.KEYCODE_BUTTON_A))
        // A keyboard's X plays the pad's A until rebound.
        assertEquals(buttonA, press(activity, device(6, InputDevice.SOURCE_KEYBOARD), KeyEvent.KEYCODE_X))

        @Suppress("DEPRECATION")
        activity.onBackPressed()
        // waitFor yields true or null, hence the comparison.
        assertTrue(waitFor { activity.isFinishing } == true)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.hasExtra("PLAY_GAME_TIME_LEFT"))
        runBlocking {
            // ByteBuffer reads the first four SRAM bytes big-endian; two A presses, one from the
            // pad and one from the keyboard, are expected to leave 2.
            assertEquals(2, ByteBuffer.wrap(koin<SavesManager>().getSaveRAM(game)!!).int)
            // The autosave is stored under the coreID from the launch intent.
            assertNotNull(koin<StatesManager>().getAutoSave(game, coreConfig(activity).coreID))
        }
    }

    @Test
    fun reopeningRestoresTheAutosave() {
        val game = indexRom()
        val first = play(game, false)
        press(first, pad, KeyEvent.KEYCODE_BUTTON_A)
        @Suppress("DEPRECATION")
        first.onBackPressed()
        // Waiting for the finish gives the back handler time to write the save RAM and autosave
        // before the file is removed.
        waitFor { first.isFinishing }
        // Without its save RAM, the game only gets its progress back from the autosave.
        File(app.filesDir, "saves/test.srm").delete()

        // single() also asserts that the library still holds exactly one game; true asks the
        // launch to load the save.
        val again = play(runBlocking { koin<RetrogradeDatabase>().gameDao().getAll().single() }, true)
        val view = view(again)!!
        // takeIf keeps waitFor polling until the single earlier press, read back as 1, appears in
        // the view's SRAM.
        assertEquals(1, waitFor { ByteBuffer.wrap(view.serializeSRAM()).int.takeIf { it == 1 } })
    }

    @Test
    fun slotSavedFromTheMenuLoadsBackIntoTheView() {
        val game = indexRom()
        val activity = play(game, false)
        val view = view(activity)!!
        // The slot label is formatted with 2, while the read below asks for slot index 1.
        throughMenu(activity, app.getString(R.string.game_menu_save), app.getString(R.string.game_menu_state_slot, 2))
        val coreID = coreConfig(activity).coreID
        // Polls until the slot file exists; the !! fails on a timeout.
        val saved = waitFor { runBlocking { koin<StatesManager>().getSlotSave(game, coreID, 1) } }!!.state.toList()
        assertEquals(saved, view.serializeState().toList())
        // A press changes the running state, so the load below must actually restore it.
        press(activity, pad, KeyEvent.KEYCODE_BUTTON_A)
        throughMenu(activity, app.getString(R.string.game_menu_load), app.getString(R.string.game_menu_state_slot, 2))
        // Polls until the view's serialized state equals the saved bytes.
        assertEquals(saved, waitFor { view.serializeState().toList().takeIf { it == saved } })
    }

    @Test
    fun quickSaveFromTheMenuWritesTheAutosaveAndNoSlot() {
        val game = indexRom()
        val activity = play(game, false)
        throughMenu(activity, app.getString(R.string.game_menu_quick_save)) { menu ->
            assertEquals(2, shadowOf(menu).resultIntent.getIntExtra("RESULT_MENU_SAVE_LOAD", 0))
        }
        val coreID = coreConfig(activity).coreID
        val state = view(activity)!!.serializeState().toList()
        // The autosave must match the view's state taken just after the menu closed.
        assertEquals(state, waitFor { runBlocking { koin<StatesManager>().getAutoSave(game, coreID) }?.state?.toList() })
        // Drains pending work first, so a slot written late would still be seen before the null
        // check.
        idleMain()
        assertNull(runBlocking { koin<StatesManager>().getSlotSave(game, coreID, 0) })
    }

    @Test
    fun cheatAddedAndAppliedInTheMenuIsDrawnReachesTheViewAndIsThereNextTime() {
        val game = indexRom()
        val first = play(game, false)
        throughMenu(first, app.getString(R.string.game_menu_cheats)) { menu ->
            val cheats = (menu.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
                .childFragmentManager.primaryNavigationFragment!!
            // The add button shows DialogAddCheat, found by its simple class name as tag.
            cheats.requireView().findViewById<View>(R.id.btn_add_new_code).performClick()
            val dialog = (cheats.childFragmentManager.findFragmentByTag(DialogAddCheat::class.java.simpleName) as DialogAddCheat)
                .requireDialog()
            dialog.findViewById<EditText>(R.id.et_cheat_name).setText("lives")
            dialog.findViewById<EditText>(R.id.et_cheat_code).setText("01FF-D1C3")
            dialog.findViewById<View>(R.id.btn_save).performClick()
            // The list diffs off the main thread; the row and its footer are drawn once it is done.
            val list = cheats.requireView().findViewById<RecyclerView>(R.id.rv_cheat)
            // Polls until the adapter holds 2 items and the list has drawn 2 child views.
            assertEquals(2, waitFor { list.childCount.takeIf { list.adapter!!.itemCount == 2 && it == 2 } })
            // Apply closes the menu; the cheats reach the game through the menu result handled in
            // throughMenu.
            cheats.requireView().findViewById<View>(R.id.btn_apply).performClick()
        }
        // The view's first cheat is an enabled flag paired with its code.
        assertEquals(true to "01FF-D1C3", waitFor { view(first)!!.cheats[0] })
        @Suppress("DEPRECATION")
        first.onBackPressed()
        waitFor { first.isFinishing }

        val again = play(game, false)
        // A fresh launch must read the stored cheat without opening the menu again.
        assertEquals(true to "01FF-D1C3", waitFor { view(again)!!.cheats[0] })
    }

    @Test
    fun deletingACheatThenALaterOneBeforeTheListRedrawsRemovesThatOne() {
        val game = indexRom()
        val activity = play(game, false)
        runBlocking {
            // Three enabled cheats are stored directly, so the list starts with rows "a", "b" and
            // "c".
            koin<CheatManager>().saveCheats(game, coreConfig(activity).coreID,
                arrayOf(CheatCode(0, "a", true, "A"), CheatCode(1, "b", true, "B"), CheatCode(2, "c", true, "C")))
        }
        throughMenu(activity, app.getString(R.string.game_menu_cheats)) { menu ->
            val cheats = (menu.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
                .childFragmentManager.primaryNavigationFragment!!
            val list = cheats.requireView().findViewById<RecyclerView>(R.id.rv_cheat)
            val adapter = list.adapter as CheatAdapter
            // Four children are the three rows and the footer.
            waitFor { list.childCount == 4 }
            // The edit button turns on the delete icons used below.
            cheats.requireView().findViewById<View>(R.id.tv_edit).performClick()
            looper.idle()
            // Row views are captured now, so the second delete uses the third drawn row even after
            // the list has shrunk.
            val rows = (0 until 3).map { list.getChildAt(it) }
            fun delete(row: View) {
                row.findViewById<View>(R.id.iv_delete).performClick()
                looper.idle()
                (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            }
            delete(rows[0])
            // The shorter list is in, but its rows are not redrawn yet: "c" still sits in the third row.
            waitFor { adapter.currentList.size == 2 }
            // Deleting from that stale row must remove "c", the cheat it still shows, leaving only
            // "b".
            delete(rows[2])
            assertEquals(listOf("b"), waitFor { adapter.currentList.map { it.name }.takeIf { it.size == 1 } })
            cheats.requireView().findViewById<View>(R.id.btn_apply).performClick()
        }
    }

    @Test
    fun cheatTypedBeforeTheMenuTurnsIsSavedAfterIt() {
        val game = indexRom()
        val activity = play(game, false)
        press(activity, pad, KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR)
        // Keeps the controller so the menu can be recreated with the dialog still open.
        val menu = Robolectric.buildActivity(GameMenuActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent)
            .setup()
        looper.idle()
        button(menu.get().window.decorView, app.getString(R.string.game_menu_cheats))!!.performClick()
        looper.idle()
        // Looked up again on every call because recreate replaces the fragments and the dialog.
        fun cheats() = (menu.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!
        fun dialog() = (cheats().childFragmentManager.findFragmentByTag(DialogAddCheat::class.java.simpleName) as DialogAddCheat)
            .requireDialog()
        cheats().requireView().findViewById<View>(R.id.btn_add_new_code).performClick()
        dialog().findViewById<EditText>(R.id.et_cheat_name).setText("lives")
        dialog().findViewById<EditText>(R.id.et_cheat_code).setText("01FF-D1C3")
        // Recreates the menu while the typed name and code are still unsaved in the dialog.
        menu.recreate()
        looper.idle()
        dialog().findViewById<View>(R.id.btn_save).performClick()
        val adapter = cheats().requireView().findViewById<RecyclerView>(R.id.rv_cheat).adapter as CheatAdapter
        // ifEmpty returns null, so waitFor keeps polling until the saved cheat is listed.
        assertEquals(listOf("lives" to "01FF-D1C3"), waitFor { adapter.currentList.map { it.name to it.code }.ifEmpty { null } })
    }

    @Test
    fun lockTimerOfTheConfiguredStyleOpensItsLockScreenUnlessPremium() {
        val game = indexRom()
        val banner = play(game, false)
        // Advances the looper clock by timeToBanner; the cast throws if that value is not a Long.
        looper.idleFor(Duration.ofMillis(ExperimentConfig.timeToBanner.second as Long))
        assertEquals(LockBannerActivity::class.java.name, shadowOf(banner).nextStartedActivityForResult?.intent?.component?.className)

        ExperimentConfig.lockPremiumStyle.second = 1
        val free = play(game, false)
        looper.idleFor(Duration.ofMillis(ExperimentConfig.timeToFreePlay.second as Long))
        // Once timeToFreePlay has passed, the countdown view shows first.
        assertEquals(View.VISIBLE, free.lockTimerView().visibility)
        // The lock screen opens after another 10 seconds.
        looper.idleFor(Duration.ofSeconds(10))
        val lock = shadowOf(free).nextStartedActivityForResult
        assertEquals(LockFreeToPlayActivity::class.java.name, lock?.intent?.component?.className)
        // A back-to-home result from the lock screen must finish the game.
        shadowOf(free).receiveResult(lock.intent, Activity.RESULT_OK, Intent().putExtra("RESULT_BACK_TO_HOME", true))
        assertTrue(waitFor { free.isFinishing } == true)

        koin<BillingViewModel>().setPremium(true)
        val paid = play(game, false)
        // Idles past the free-play delay plus the 10 seconds; a premium user gets no lock screen
        // at all.
        looper.idleFor(Duration.ofMillis(ExperimentConfig.timeToFreePlay.second as Long + 10_000))
        assertNull(shadowOf(paid).nextStartedActivityForResult)
    }

    @Test
    fun corruptOrMissingRomEndsWithTheLoadError() {
        val message = app.getString(R.string.game_loader_error_load_game)
        // A broken ROM makes play return once the activity is finishing.
        val corrupt = play(indexRom(corrupt = true), false)
        assertTrue(corrupt.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(corrupt).resultCode)
        assertEquals(message, ShadowToast.getTextOfLatestToast())

        val game = indexRom()
        // The stored file URI is turned into a path, and the file is deleted so the launch finds
        // nothing to load.
        File(Uri.parse(game.fileUri).path!!).delete()
        val missing = play(game, false)
        assertTrue(missing.isFinishing)
        assertEquals(message, ShadowToast.getTextOfLatestToast())
    }
}
