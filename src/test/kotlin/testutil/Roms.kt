package testutil

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import app.game.activity.LibraryConfig
import com.game.boy.mobile.feature.dialog.NewsGameDialog
import com.game.boy.mobile.feature.dialog.ScanDialog
import com.game.boy.mobile.feature.game.GameActivity
import com.game.boy.mobile.feature.main.MainActivity
import com.swordfish.lemuroid.lib.library.LemuroidLibrary
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import com.swordfish.lemuroid.lib.library.db.entity.Game
import gba.game.emulator.metaverse.R
import java.io.File
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Writes a Game Boy ROM "test.gb" (header checksum valid unless [corrupt]) into a folder stored as the chosen
 * folder, indexes the library through the app's LemuroidLibrary and returns the only game listed.
 */
fun indexTestRom(context: Context, corrupt: Boolean = false): Game {
    // The folder is created if absent. The ROM is written over any earlier one of the same name.
    val folder = File(Environment.getExternalStorageDirectory(), "Games").apply { mkdirs() }
    writeRom(File(folder, "test.gb"), corrupt)
    // commit writes the folder choice synchronously, so the indexer reads it right away.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString(context.getString(R.string.pref_key_extenral_folder), Uri.fromFile(folder).toString()).commit()
    return runBlocking {
        GlobalContext.get().get<LemuroidLibrary>().indexLibrary()
        // single() fails unless exactly one game is in the database.
        GlobalContext.get().get<RetrogradeDatabase>().gameDao().getAll().single()
    }
}

/** Writes a ROM for the system its extension names (.gb or .gba), its header checksum valid unless [corrupt]. */
fun writeRom(file: File, corrupt: Boolean = false) {
    // 32 KiB, with every byte zero except the title and the checksum.
    val rom = ByteArray(0x8000)
    if (file.extension == "gba") {
        "TESTGAME".toByteArray().copyInto(rom, 0xA0)
        // GBA complement: the negated sum of 0xA0..0xBC, minus 0x19, keeping the low 8 bits. For
        // "TESTGAME" the bytes sum to 602, -602 - 25 = -627, which gives 0x8D. A corrupt ROM gets
        // 0x8E.
        rom[0xBD] = ((0xA0..0xBC).fold(0) { sum, i -> sum - rom[i] } - 0x19 + if (corrupt) 1 else 0).toByte()
    } else {
        "TESTGAME".toByteArray().copyInto(rom, 0x134)
        // Game Boy checksum: x = x - byte - 1 over the 25 bytes 0x134..0x14C. Here -602 - 25 =
        // -627, which gives 0x8D. A corrupt ROM gets 0x8E.
        rom[0x14D] = ((0x134..0x14C).fold(0) { sum, i -> sum - rom[i] - 1 } + if (corrupt) 1 else 0).toByte()
    }
    file.writeBytes(rom)
}

/**
 * The home tab's Scan as its user does it: the scan dialog's OK opens the folder picker, which answers with
 * [folder]; then waits up to 30 s of real time for the library index work's report of new games, which it returns.
 */
fun MainActivity.scanFolder(folder: File): NewsGameDialog? {
    findViewById<View>(R.id.btnScan).performClick()
    idleMain()
    val home = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
        .primaryNavigationFragment!!
    ((home.childFragmentManager.findFragmentByTag("ScanDialog") as ScanDialog).dialog as AlertDialog)
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idleMain()
    // The picker is the last tree-picking start, and receiveResult answers that very intent.
    val picker = startedActivities().last { it.action == Intent.ACTION_OPEN_DOCUMENT_TREE }
    shadowOf(this).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(folder)))
    // Real time, not clock time, because the index work runs on other threads. Each idleMain round
    // also sleeps about 0.4 s.
    val deadline = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < deadline) {
        idleMain()
        // The report dialog is looked up by its class's simple name as tag.
        supportFragmentManager.findFragmentByTag(NewsGameDialog::class.java.simpleName)?.let { return it as NewsGameDialog }
    }
    return null
}

/** Launches [game] through the app's LibraryConfig, as the library does, and opens the GameActivity it asks for. */
fun playGame(game: Game): GameActivity {
    // A plain host activity launches the game, so its shadow holds the started-for-result intent.
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    GlobalContext.get().get<LibraryConfig>().launchGame(host, game, false, false)
    idleMain()
    val activity = Robolectric.buildActivity(GameActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent)
        .setup().get()
    // The game view is added once the game has loaded off the main thread.
    repeat(20) { if (activity.findViewById<FrameLayout>(R.id.gameContainer).childCount == 0) idleMain() }
    return activity
}
