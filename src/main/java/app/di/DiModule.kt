package app.di

import app.game.activity.LibraryConfig
import androidx.work.WorkerParameters
import app.settings.SettingsManager
import cc.SettingsStore
import com.game.boy.App
import com.game.boy.mobile.pre_launch.PreLaunchActivity
import com.game.boy.shared.library.CancelAllWork
import com.game.boy.shared.library.CoreUpdateWork
import com.game.boy.shared.library.LibraryIndexWork
import com.game.boy.shared.savesync.SaveSyncWork
import com.game.boy.shared.storage.CacheCleanerWork
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.swordfish.lemuroid.lib.core.CoreUpdater
import com.swordfish.lemuroid.lib.library.LemuroidLibrary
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
import hc.GameRepository
import java.io.InputStream
import java.lang.reflect.Type
import java.util.zip.ZipInputStream
import app.ads.AdsConfigIds
import ko.ChatLog
import le.DefaultGameMetadataProvider
import m2.q_2
import me.OptionsStore
import mf.AdConfigSource
import okhttp3.ResponseBody
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.workmanager.dsl.worker
import org.koin.core.module.Module
import org.koin.dsl.module
import retrofit2.Converter
import retrofit2.Retrofit
import td.KeyValueStorage
import app.remoteconfig.ExperimentConfig
import unnamed.FeatureFlags
import zb.CoverLoader

class DiModule {

    companion object Definitions {
        val Module: Module = module {
            single {
                q_2.a(androidContext(), RetrogradeDatabase::class.java, "game_emulator")
                    .a(GameSearchDao.CALLBACK)
                    .b(GameSearchDao.MIGRATION, Migrations.migration)
                    .f()
                    .d()
            }
            single { DirectoriesManager(androidContext()) }
            single { StorageAccessFrameworkProvider(androidContext()) }
            single { LocalStorageProvider(androidContext(), get()) }
            // The plain get() calls are resolved by parameter type. A second definition of the
            // same type would need a qualifier.
            single { StorageProviderRegistry(androidContext(), get(), get()) }
            single { CoverLoader(androidContext()) }
            single { LemuroidLibrary(androidContext(), get(), get(), get()) }
            // Each worker definition builds a new instance per job from the WorkerParameters
            // supplied at launch. The single definitions are created once, on first lookup, and
            // then shared.
            worker { (params: WorkerParameters) -> LibraryIndexWork(androidContext(), get(), params) }
            worker { (params: WorkerParameters) -> CacheCleanerWork(get(), androidContext(), params) }
            single { NotificationHelper.create(App.instance, PreLaunchActivity::class.java, R.drawable.ic_notifications) }
            single { LibraryConfig(get(), get()) }
            single { CoreUpdater(androidContext(), get()) }
            worker { (params: WorkerParameters) -> CoreUpdateWork(get(), get(), get(), androidContext(), params) }
            worker { (params: WorkerParameters) -> SaveSyncWork(get(), get(), androidContext(), params) }
            single { GameRepository(androidContext(), get(), get()) }
            // This is registered under the interface type, so consumers must ask for
            // GameMetadataProvider. Asking for DefaultGameMetadataProvider finds no definition.
            single<GameMetadataProvider> { DefaultGameMetadataProvider(get()) }
            worker { (params: WorkerParameters) -> CancelAllWork(androidContext(), params) }

            single {
                // Retrofit's build() fails without a base URL. Endpoints declared with an absolute
                // URL replace this host.
                Retrofit.Builder().baseUrl("https://example.com")
                    .addConverterFactory(StreamConverterFactory())
                    .build()
            }
            single { SettingsManager(get(), get()) }
            single { KeyValueStorage() }
            single { AdConfigSource() }
            single {
                val settingsRepository: SettingsRepository = get()
                val keyValueStorage: KeyValueStorage = get()
                // Calling get() inside this block means the first QuotaManager lookup also creates
                // SettingsRepository. The callback reuses that captured instance every time a
                // quota is reached.
                QuotaManager(App.instance, FeatureFlags.flags, emptyList()) { type: String ->
                    ChatLog.log("Quota reached: $type")
                    settingsRepository.onQuotaReached()
                }
            }
            single {
                // The cast throws if the second value is not a String. A null parse result or a
                // missing interstitial id falls back to the bundled string resource.
                val adsConfig = AdsConfigIds.parse(ExperimentConfig.adsUnitIds.second as String)
                SettingsRepository(
                    application = androidApplication(),
                    idsAdsOpenApp = LinkedHashMap(),
                    isShowAds = FeatureFlags.isShowAds,
                    isTesting = FeatureFlags.isTesting,
                    idInterstitial = adsConfig?.interstitialId
                        ?: androidContext().getString(R.string.interstitial_ads_id_2),
                    idBanner = null,
                    idNative = null,
                    idRewarded = null,
                    maxRetries = 2,
                    maxRetriesOpenApp = 2,
                    isDebug = false,
                )
            }
            single { OptionsStore(androidContext()) }
            single { SettingsStore() }

            // Khởi tạo ReferrerTracker
            single { ReferrerTracker(androidApplication(), Firebase.analytics) }

            // Khởi tạo SupportChatClient (Freshchat)
            single {
                val app = App.instance
                val id = androidContext().getString(R.string.freshchat_app_id)
                val key = androidContext().getString(R.string.freshchat_api_key)
                val domain = androidContext().getString(R.string.freshchat_domain)
                SupportChatClient(app, id, key, domain)
            }
        }

        // Trả về body dạng stream cho ZipInputStream / InputStream, các kiểu khác không xử lý
        private class StreamConverterFactory : Converter.Factory() {
            /**
             * Retrofit asks every factory per return type. Returning null hands other types on to
             * later factories, and if none accepts one, building that service method fails. Only
             * the exact classes match, not subclasses.
             */
            override fun responseBodyConverter(
                type: Type,
                annotations: Array<out Annotation>,
                retrofit: Retrofit,
            ): Converter<ResponseBody, *>? {
                if (type == ZipInputStream::class.java) {
                    return Converter<ResponseBody, ZipInputStream> { body -> body.toZipInputStream() }
                } else if (type == InputStream::class.java) {
                    return Converter<ResponseBody, InputStream> { body -> body.toInputStream() }
                }

                return null
            }

            /**
             * Wraps the live body stream without buffering it, so the caller must close the stream
             * to release the connection.
             */
            private fun ResponseBody.toZipInputStream(): ZipInputStream {
                return ZipInputStream(this@toZipInputStream.byteStream())
            }

            private fun ResponseBody.toInputStream(): InputStream {
                return this@toInputStream.byteStream()
            }
        }

    }

}
