/*
 * Builds the app's single Koin module, which wires the Room game database, storage providers,
 * library managers, background workers, ad and quota managers, analytics referrer tracking, the
 * support chat client and a Retrofit instance. Definitions ask for their dependencies with get()
 * by type, so resolution happens lazily when an instance is first requested rather than in
 * declaration order. Only the notification helper is created eagerly at start. Workers are built
 * from the WorkerParameters that Koin's WorkManager integration passes in. Retrofit responses are
 * returned as raw streams by a private converter factory.
 */
package app.di

import app.game.activity.LibraryConfig
import androidx.work.WorkerParameters
import app.settings.SettingsManager
import com.game.boy.mobile.pre_launch.PreLaunchActivity
import com.game.boy.shared.library.CancelAllWork
import com.game.boy.shared.library.CoreUpdateWork
import com.game.boy.shared.library.LibraryIndexWork
import com.game.boy.shared.savesync.SaveSyncWork
import com.game.boy.shared.storage.CacheCleanerWork
import com.google.firebase.analytics.analytics
import com.google.firebase.Firebase
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import com.swordfish.lemuroid.lib.library.db.dao.GameSearchDao
import com.swordfish.lemuroid.lib.library.db.dao.Migrations
import com.swordfish.lemuroid.lib.library.metadata.GameMetadataProvider
import com.swordfish.lemuroid.lib.storage.DirectoriesManager
import com.swordfish.lemuroid.lib.storage.StorageProviderRegistry
import com.swordfish.lemuroid.lib.storage.local.LocalStorageProvider
import com.swordfish.lemuroid.lib.storage.local.StorageAccessFrameworkProvider
import gba.game.emulator.metaverse.R
import app.tracking.NotificationHelper
import app.tracking.QuotaManager
import app.tracking.ReferrerTracker
import app.tracking.SettingsRepository
import app.tracking.SupportChatClient
import java.io.InputStream
import java.lang.reflect.Type
import java.util.zip.ZipInputStream
import app.ads.AdsConfigIds
import logging.ChatLog
import le.DefaultGameMetadataProvider
import androidx.room.Room
import core.ConfigRepository
import mf.AdConfigSource
import okhttp3.ResponseBody
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.workmanager.dsl.worker
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Converter
import retrofit2.Retrofit
import storage.KeyValueStorage
import app.remoteconfig.ExperimentConfig
import unnamed.FeatureFlags
import covers.CoverLoader
import service.GameService

class DiModule {

    companion object Definitions {
        val Module: Module = module {
            single {
                // One shared Room instance; if no migration path covers the installed schema
                // version, fallbackToDestructiveMigration rebuilds the database and drops its
                // stored data instead of failing.
                Room.databaseBuilder(androidContext(), RetrogradeDatabase::class.java, "game_emulator")
                    .addCallback(GameSearchDao.CALLBACK)
                    .addMigrations(GameSearchDao.MIGRATION, Migrations.migration)
                    .fallbackToDestructiveMigration()
                    .build()
            }
            single { DirectoriesManager(androidContext()) }
            single { StorageAccessFrameworkProvider(androidContext()) }
            single { LocalStorageProvider(androidContext(), get()) }
            // The two get() calls resolve by type, so they take the StorageAccessFrameworkProvider
            // and LocalStorageProvider singletons above only if the constructor's parameter types
            // match them.
            single { StorageProviderRegistry(androidContext(), get(), get()) }
            single { CoverLoader() }
            // These factory objects serve directly as definition lambdas, so each runs once with
            // the Koin scope as receiver.
            single(definition = LemuroidLibraryFactory)
            single(definition = SavesManagerFactory)
            single(definition = StatesManagerFactory)
            single(definition = CheatManagerFactory)
            single { ConfigRepository() }
            single { GameService(androidContext()) }
            // The params pair is destructured from the parameters Koin receives when WorkManager
            // asks it for this worker class.
            worker { (params: WorkerParameters) -> LibraryIndexWork(androidContext(), get(), params) }
            worker { (params: WorkerParameters) -> CacheCleanerWork(get(), androidContext(), params) }
            // createdAtStart makes Koin build this helper as soon as the module loads, not on the
            // first get().
            single(createdAtStart = true) { NotificationHelper.create(androidApplication(), PreLaunchActivity::class.java, R.drawable.ic_notifications) }
            single { LibraryConfig(get(), get()) }
            worker { (params: WorkerParameters) -> CoreUpdateWork(get(), get(), get(), androidContext(), params) }
            worker { (params: WorkerParameters) -> SaveSyncWork(get(), get(), androidContext(), params) }
            single<GameMetadataProvider> { DefaultGameMetadataProvider() }
            worker { (params: WorkerParameters) -> CancelAllWork(androidContext(), params) }

            single {
                // Only this converter factory is added, so interface methods whose body type is
                // neither ZipInputStream nor InputStream need one of Retrofit's built-in
                // converters.
                Retrofit.Builder().baseUrl("https://example.com")
                    .addConverterFactory(StreamConverterFactory())
                    .build()
            }
            single { KeyValueStorage() }
            single { AdConfigSource() }
            single {
                val settingsRepository: SettingsRepository = get()
                val keyValueStorage: KeyValueStorage = get()
                // Receives the SettingsRepository resolved above. When a quota type is reached,
                // the callback logs it and then notifies that repository.
                QuotaManager(androidApplication(), FeatureFlags.isShowAds(), emptyList()) { type: String ->
                    ChatLog.log("Quota reached: $type")
                    settingsRepository.onQuotaReached()
                }
            }
            // The splash screen's own ads manager, loading the splash interstitial.
            single(named("SPLASH_ADS")) {
                // If parsing returns null, or the parsed config has no splash interstitial id, the
                // elvis below uses the interstitial id from string resources instead.
                val adsConfig = AdsConfigIds.parse(ExperimentConfig.adsUnitIds.second as String)
                // Only an interstitial unit is configured here. The banner, native and reward ids
                // are null, and loading is limited by maxRetry and countReturnLoadFail, both 2.
                SettingsRepository(
                    context = androidApplication(),
                    adsInterstitialAdThreshold = LinkedHashMap(),
                    isShowAds = FeatureFlags.isShowAds(),
                    isTesting = FeatureFlags.isTesting(),
                    interstitialUnitId = adsConfig?.splashInterAdsId
                        ?: androidContext().getString(R.string.interstitial_ads_id_2),
                    bannerId = null,
                    nativeAdsId = null,
                    rewardAdsId = null,
                    maxRetry = 2,
                    countReturnLoadFail = 2,
                    isShowToastWhenInit = false,
                )
            }

            // Khởi tạo ReferrerTracker
            single { ReferrerTracker(androidApplication(), Firebase.analytics) }

            // Khởi tạo SupportChatClient (Freshchat)
            single {
                val app = androidApplication()
                // The app id, key and domain are read from string resources once, when this
                // singleton is first created.
                val id = androidContext().getString(R.string.freshchat_app_id)
                val key = androidContext().getString(R.string.freshchat_api_key)
                val domain = androidContext().getString(R.string.freshchat_domain)
                SupportChatClient(app, id, key, domain)
            }
        }

        // Trả về body dạng stream cho ZipInputStream / InputStream, các kiểu khác không xử lý
        private class StreamConverterFactory : Converter.Factory() {
            /**
             * Retrofit asks each factory per declared return type. Returning null lets it move on
             * to the next converter.
             */
            override fun responseBodyConverter(
                type: Type,
                annotations: Array<out Annotation>,
                retrofit: Retrofit,
            ): Converter<ResponseBody, *>? {
                // The comparison is exact class equality, so a subclass or a parameterized type
                // does not match either branch.
                if (type == ZipInputStream::class.java) {
                    return Converter<ResponseBody, ZipInputStream> { body -> body.toZipInputStream() }
                } else if (type == InputStream::class.java) {
                    return Converter<ResponseBody, InputStream> { body -> body.toInputStream() }
                }

                return null
            }

            private fun ResponseBody.toZipInputStream(): ZipInputStream {
                // Wraps the unbuffered network stream, so entries are read while downloading.
                // Closing the ZipInputStream also closes the body's stream.
                return ZipInputStream(this@toZipInputStream.byteStream())
            }

            private fun ResponseBody.toInputStream(): InputStream {
                // Returns the body's stream without copying it into memory. The caller must close
                // it so the response is released.
                return this@toInputStream.byteStream()
            }
        }

    }

}
