/*
 * Opens MainActivity and walks through its dialogs as a user reaches them. This covers the scan
 * and change-folder prompts that lead to the folder picker, the handling of a picked folder, and
 * the new-games report. It also covers the remove-ads offer shown on returns from a game and
 * buying it through the billing sheet. Activity results come in through callOnActivityResult, and
 * startedActivities is checked after each step to see which picker opened. The helpers shown,
 * press and scan find the showing dialog of a type, click an AlertDialog button, and run the sub
 * menu's two-step scan.
 */
package com.game.boy.mobile.feature.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import app.remoteconfig.ExperimentConfig
import app.tracking.BillingViewModel
import app.tracking.SettingsRepository
import com.game.boy.mobile.feature.main.MainActivity
import gba.game.emulator.metaverse.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.KeyValueStorage
import testutil.answerTo
import testutil.indexTestRom
import testutil.installPlayStore
import testutil.scanFolder
import testutil.openFirstScreen
import testutil.openPurchaseSheet
import testutil.settle
import testutil.settleUntil
import testutil.startedActivities
import testutil.stopApp
import testutil.texts
import testutil.writeRom
import java.io.File

/**
 * Dialogs of the main shell, opened as the app opens them. RatingDialog, FavoriteDialog and the
 * exit confirm (DialogHelper) are opened by nothing in the app.
 */
@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // Reset because openMainWithRemoveAdsOffer turns this shared flag on, and it would
        // otherwise reach later tests.
        ExperimentConfig.isRemoveAdsEnabled.second = false
        stopApp()
    }

    /**
     * singleOrNull gives null when no dialog of the type is showing or when more than one is, so a
     * duplicated dialog fails the callers' !!.
     */
    private inline fun <reified T : DialogFragment> MainActivity.shown(): T? =
        supportFragmentManager.fragments.filterIsInstance<T>().singleOrNull { it.dialog?.isShowing == true }

    private fun DialogFragment.press(button: Int) {
        (dialog as AlertDialog).getButton(button).performClick()
        // settle lets the click's effect happen, such as the next dialog appearing or an activity
        // starting, before the caller looks.
        settle()
    }

    /** The sub menu's scan: ScanDialog, then the change-folder warning; confirming both opens the folder picker. */
    private fun MainActivity.scan() {
        findViewById<View>(R.id.dv_add).performClick()
        findViewById<View>(R.id.v_scan).performClick()
        settle()
        shown<ScanDialog>()!!.press(DialogInterface.BUTTON_POSITIVE)
        shown<WarningChangeFolderDialog>()!!.press(DialogInterface.BUTTON_POSITIVE)
        // Only the document-tree picker may have started after both confirmations.
        assertEquals(listOf(Intent.ACTION_OPEN_DOCUMENT_TREE), startedActivities().map { it.action })
    }

    @Test
    fun scanAndChangeFolderThenReportTheNewGames() {
        val empty = File(app.filesDir, "empty").apply { mkdirs() }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.pref_key_extenral_folder), Uri.fromFile(empty).toString()).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        // The result is dropped; the checks below expect only the pickers opened after this point.
        startedActivities()

        // the home tab's scan button: its ScanDialog opens the folder picker at once
        main.findViewById<View>(R.id.btnScan).performClick()
        settle()
        (main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
            .primaryNavigationFragment!!.childFragmentManager.findFragmentByTag("ScanDialog") as ScanDialog)
            .press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(Intent.ACTION_OPEN_DOCUMENT_TREE), startedActivities().map { it.action })

        main.scan()
        // the folder the picker returns becomes the library's folder
        val chosen = Uri.fromFile(File(app.filesDir, "roms").apply { mkdirs() })
        // The picked folder is delivered as the activity result that the scan flow waits for.
        shadowOf(main).callOnActivityResult(1001, Activity.RESULT_OK, Intent().setData(chosen))
        settle()
        assertEquals(chosen.toString(), PreferenceManager.getDefaultSharedPreferences(app)
            .getString(app.getString(R.string.pref_key_extenral_folder), null))
        // no new games: the prompt to add some, whose first button opens the file picker
        main.shown<TwoButtonDialog>()!!.press(DialogInterface.BUTTON_POSITIVE)
        // The add-games prompt starts the single-document picker, unlike the scan's tree picker.
        assertEquals(listOf(Intent.ACTION_OPEN_DOCUMENT), startedActivities().map { it.action })

        // One game indexed before the next scan makes the report's count 1.
        indexTestRom(app)
        settle()
        main.scan()
        val news = main.shown<NewsGameDialog>()!!.dialog as AlertDialog
        assertEquals(app.getString(R.string.news_game_dialog_title, 1),
            news.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
    }

    @Test
    fun aScannedFolderIsIndexedInTheBackgroundAndItsGamesListed() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        val folder = File(app.filesDir, "picked").apply { mkdirs() }
        writeRom(File(folder, "Tiny Racer.gb"))
        writeRom(File(folder, "Pocket Quest.gba"))
        File(folder, "notes.txt").writeText("not a game")
        // scanFolder returns the report; only the two ROMs count and the text file does not, so
        // the title is formatted with 2.
        val report = main.scanFolder(folder)!!.dialog as AlertDialog
        assertEquals(app.getString(R.string.news_game_dialog_title, 2),
            report.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(texts(main.window.decorView).containsAll(listOf("Tiny Racer", "Pocket Quest")))
    }

    /** The main screen after a first screen, with ads on and the remove-ads offer enabled. */
    private fun openMainWithRemoveAdsOffer(): MainActivity {
        openFirstScreen()
        // The flag and the ads setting are set before MainActivity is built, so the activity
        // starts with the offer enabled.
        ExperimentConfig.isRemoveAdsEnabled.second = true
        GlobalContext.get().get<SettingsRepository>().apply {
            setAdsEnabled(true)
            init(callback = {})
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        startedActivities()
        return main
    }

    @Test
    fun everyOtherReturnFromAGameOffersToRemoveAds() {
        val main = openMainWithRemoveAdsOffer()
        // Simulates three returns from a game, each carrying a play time of 42. Whenever the
        // dialog shows, it is closed with its close icon and must disappear.
        val shownAfterReturn = (1..3).map {
            shadowOf(main).callOnActivityResult(1001, Activity.RESULT_OK, Intent().putExtra("PLAY_GAME_TIME_LEFT", 42L))
            settle()
            main.shown<RemoveAdsDialog>()?.also { dialog ->
                dialog.requireView().findViewById<View>(R.id.iv_close).performClick()
                settle()
                assertNull(main.shown<RemoveAdsDialog>())
            } != null
        }
        // The offer shows on the first and third returns but not on the second.
        assertEquals(listOf(true, false, true), shownAfterReturn)
        // After three returns of 42 each, the stored time is 42 and not 126, so the value is
        // replaced rather than added up.
        assertEquals(42L, GlobalContext.get().get<KeyValueStorage>().getLong("PREF_TIME_PLAYED", 0))
    }

    @Test
    fun theRemoveAdsDialogBuysItsProduct() {
        installPlayStore()
        val main = openMainWithRemoveAdsOffer()
        shadowOf(main).callOnActivityResult(1001, Activity.RESULT_OK, Intent().putExtra("PLAY_GAME_TIME_LEFT", 42L))
        settle()
        val dialog = main.shown<RemoveAdsDialog>()!!
        val price = dialog.requireView().findViewById<TextView>(R.id.tv_price)
        // Waits until the price has been filled in from the product details.
        settleUntil { price.text.contains("19.99") }
        assertTrue(price.text.toString(), price.text.contains("19.99"))
        dialog.requireView().findViewById<View>(R.id.btn_ok).performClick()
        val (proxy, sheet) = openPurchaseSheet()
        // The sheet lists the product title, its price and a Cancel button, in that order.
        assertEquals(listOf("Lifetime", "$19.99", "Cancel"), texts(sheet.window.decorView))
        sheet.approve()
        sheet.answerTo(proxy)
        val billing = GlobalContext.get().get<BillingViewModel>()
        // Waits until the purchase has made the user premium and the dialog has closed.
        settleUntil { billing.isPremium() && main.shown<RemoveAdsDialog>() == null }
        // The single purchase must hold only the lifetime4 product id.
        assertEquals(listOf("gba.game.emulator.metaverse.lifetime4"), billing.purchases.value!!.single().products)
        assertTrue(billing.isPremium())
        assertNull(main.shown<RemoveAdsDialog>())
    }
}
