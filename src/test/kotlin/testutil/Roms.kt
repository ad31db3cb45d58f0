package testutil

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.preference.PreferenceManager
import com.swordfish.lemuroid.lib.library.LemuroidLibrary
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import com.swordfish.lemuroid.lib.library.db.entity.Game
import gba.game.emulator.metaverse.R
import java.io.File
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext

/**
 * Writes a Game Boy ROM "test.gb" (header checksum valid unless [corrupt]) into a folder stored as the chosen
 * folder, indexes the library through the app's LemuroidLibrary and returns the only game listed.
 */
fun indexTestRom(context: Context, corrupt: Boolean = false): Game {
    val folder = File(Environment.getExternalStorageDirectory(), "Games").apply { mkdirs() }
    val rom = ByteArray(0x8000).also { "TESTGAME".toByteArray().copyInto(it, 0x134) }
    rom[0x14D] = ((0x134..0x14C).fold(0) { sum, i -> sum - rom[i] - 1 } + if (corrupt) 1 else 0).toByte()
    File(folder, "test.gb").writeBytes(rom)
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString(context.getString(R.string.pref_key_extenral_folder), Uri.fromFile(folder).toString()).commit()
    return runBlocking {
        GlobalContext.get().get<LemuroidLibrary>().indexLibrary()
        GlobalContext.get().get<RetrogradeDatabase>().gameDao().getAll().single()
    }
}
