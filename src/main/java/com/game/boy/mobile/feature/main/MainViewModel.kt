/*
 * Backs the main screen with several live sources: games and a game count from the Room database,
 * whether library-index work is still pending, connectivity, and a sync preference. `import` maps
 * a picked file's URI and real path to two `File`s under external storage, hands them to
 * `FileImporter.copy`, and passes it a callback that schedules library indexing. `countSwitchTab`
 * raises `showInterstitial` on every second call. `checkDailyEvent` compares the stored check date
 * with yesterday before overwriting it with now. The getters and wrapper methods near the end
 * forward to these same objects and methods, and the nested factory builds the model from the
 * context, storage and database.
 */
package com.game.boy.mobile.feature.main

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.map
import androidx.preference.PreferenceManager
import androidx.work.WorkManager
import gba.game.emulator.metaverse.R
import app.viewmodel.DialogViewModel
import com.swl.gopro.base_lib.utils.Event
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import importer.FileImporter
import dates.DateStamp
import logging.ChatLog
import storage.KeyValueStorage
import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsEvent
import scheduling.ConnectivityLiveData
import work.scheduling.WorkScheduler
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import java.io.File

class MainViewModel(val appContext: Context, private val iStorage: KeyValueStorage, private val retrogradeDb: RetrogradeDatabase) : DialogViewModel() {

    val connectivity = ConnectivityLiveData(appContext).observe()

    /**
     * Starts from the stored count, or 0 when nothing is stored under this key.
     */
    private var switchTabCount = iStorage.getInt("PREF_COUNT_SWITCH_TAB", 0)
    val showInterstitial = MutableStateFlow(false)
    private val showInterstitialState: StateFlow<Boolean> = showInterstitial


    val dailyCheckEvent = MutableLiveData<Event<Boolean>>(Event(false))

    val games = retrogradeDb.gameDao().selectNew()
    val gameCount = retrogradeDb.gameDao().selectCount()
    /**
     * True while any work with the library-index tag is in a state that is not finished, such as
     * enqueued, blocked or running; an empty list gives false.
     */
    val isRunning = WorkManager.getInstance(appContext).getWorkInfosByTagLiveData(WorkScheduler.libraryIndexTag)
        .map { infos -> infos.any { !it.state.isFinished } }
    /**
     * The preference is read once when the model is built, so this flow emits that single value
     * and does not follow later changes.
     */
    val syncEnabled = PreferenceManager.getDefaultSharedPreferences(appContext)
        .getBoolean(appContext.getString(R.string.pref_key_save_sync_enable), false).let { flowOf(it) }


    fun import(uri: Uri, realPath: String?) {
        try {
            val externalStorageDir = Environment.getExternalStorageDirectory()
            val segmentIndex = 1
            // Both last segments must hold a ':', because the text after the first ':' is used as
            // a path below external storage. For example, "primary:Roms/game.gba" becomes
            // File(externalStorageDir, "Roms/game.gba"); a segment without ':' throws an index
            // error, which the catch logs.
            val path = Uri.parse(realPath).lastPathSegment
            val realRefPath = uri.lastPathSegment
            val oldFile = path?.let { trimPath ->
                val oldParentDir = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    // Android 9 or earlier
                    null
                } else {
                    externalStorageDir
                }
                File(oldParentDir, trimPath.split(":")[segmentIndex])
            }
            val newFile = realRefPath?.let { trimNewName ->
                File(externalStorageDir, trimNewName.split(":")[segmentIndex])
            }
            if (newFile != null && oldFile != null) {
                // Indexing is passed to the copy as a callback, so it is enqueued only when
                // `FileImporter.copy` invokes that lambda.
                FileImporter.copy(appContext, uri, newFile, oldFile) {
                    WorkScheduler.enqueueLibraryIndex(appContext, Analytics.plusButton, AnalyticsEvent.addFile)

                }
            }
        } catch (ex: Exception) {
             // Any failure, including a null or unparsable realPath, is logged and swallowed, and
             // nothing is copied.
             ChatLog.d(ex)
        }
    }

    /**
     * Reads the flag at each call and wraps it in a one-value flow; it defaults to false.
     */
    fun shouldShowSyncDialog(): Flow<Boolean> = flowOf(iStorage.getBoolean("PREF_SHOW_SYNC_DIALOG", false))


    // Every second tab switch asks for an interstitial.
    fun countSwitchTab() = viewModelScope.launch {
        // Each call increments the counter in onStart. A count of 1 emits false; a count of 2
        // resets the counter to 0 and emits true. A shared flow never completes, so each call's
        // coroutine keeps collecting until viewModelScope is cancelled.
        showInterstitialState.shareIn(viewModelScope, SharingStarted.Lazily, replay = 1).onStart {
            switchTabCount++
            if (switchTabCount >= 2) {
                switchTabCount = 0
                showInterstitial.emit(true)
            } else showInterstitial.emit(false)
        }.collect()
    }

    fun checkDailyEvent() {
        // True when the last stored check date is exactly yesterday.
        (DateStamp.now().minusDays(1).compareTo(DateStamp(iStorage.getLong("PREF_CURRENT_DATE", 0L))) == 0).let {
            dailyCheckEvent.value = Event(it)
        }
        // The date is written after the comparison, so a second call reads the fresh stamp instead
        // of the earlier one.
        iStorage.putLong("PREF_CURRENT_DATE", System.currentTimeMillis())
    }

    /**
     * These getters return the same instances, so observers of either name see the same emissions.
     */
    val shouldShowAd get() = showInterstitial
    val newGames get() = games
    val bannerState get() = gameCount
    val savePlayTimeEvent get() = dailyCheckEvent

    fun fetchData() = checkDailyEvent()

    fun switchTabCount() = countSwitchTab()

    fun importFile(uri: Uri, folder: String?) = import(uri, folder)

    class MainViewModelFactory(
        private val appContext: Context,
        private val iStorage: KeyValueStorage,
        private val retrogradeDb: RetrogradeDatabase
    ) : ViewModelProvider.Factory {
        // The factory ignores `modelClass` and always builds a `MainViewModel`, cast without a
        // check.
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return MainViewModel(appContext, iStorage, retrogradeDb) as T
        }
    }

}
