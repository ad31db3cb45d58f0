/*
 * Registers the app's Koin singletons for emulator cores, saves, library, covers, billing and ad
 * settings, and Koin resolves each get() by the parameter type it fills. All definitions except
 * the SettingsRepository are built lazily on first request. The SettingsRepository is built
 * eagerly: ad unit ids come from a remote experiment config with per-field fallbacks to string
 * resources. After the repository is built, the ad source is initialized, and then a callback is
 * installed that supplies mediation extras for each ad type.
 */
package app.di

import android.content.SharedPreferences
import app.ads.AdsConfigIds
import app.billing2.AdsType
import app.remoteconfig.ExperimentConfig
import app.tracking.BillingViewModel
import app.tracking.RemoteConfigKeys
import app.tracking.SettingsRepository
import controller.SettingsStore
import com.google.ads.mediation.admob.AdMobAdapter
import com.swordfish.lemuroid.lib.bios.BiosManager
import com.swordfish.lemuroid.lib.core.CoreUpdater
import com.swordfish.lemuroid.lib.core.CoreVariablesManager
import com.swordfish.lemuroid.lib.core.CoresSelection
import com.swordfish.lemuroid.lib.game.GameLoader
import com.swordfish.lemuroid.lib.preferences.SharedPreferencesHelper
import com.swordfish.lemuroid.lib.saves.SavesCoherencyEngine
import com.swordfish.lemuroid.lib.saves.StatesPreviewManager
import com.swordfish.lemuroid.lib.savesync.SaveSyncManager
import gba.game.emulator.metaverse.R
import sync.LibraryIndex
import covers.CoverLoader
import ie.CoreDownloader
import ke.SaveSyncManagerImpl
import mf.AdConfigSource
import nf.AwsAdsConfig
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module
import app.shortcuts.ServiceClient
import android.os.Bundle
import unnamed.FeatureFlags
import app.ui.GameInteractor

val coreModule: Module = module {
    single { SharedPreferencesHelper.getLegacySharedPreferences(androidContext()) }
    single { CoreVariablesManager(get()) }
    single { BiosManager(get()) }
    // GameLoader takes eight dependencies, each looked up by the type of its constructor
    // parameter, so every one of those types needs a definition in a loaded module.
    single {
        GameLoader(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }
    // Bound to the SaveSyncManager interface, so callers ask for the interface type, not
    // SaveSyncManagerImpl.
    single<SaveSyncManager> {
        SaveSyncManagerImpl(
            context = androidContext(),
            directoriesManager = get(),
        )
    }
    single { CoresSelection(get()) }
    single { SettingsStore(androidContext(), get()) }
    single { SavesCoherencyEngine(get(), get()) }
    single { StatesPreviewManager(get()) }
    single { ServiceClient(androidContext()) }
    single {
        // The segment map holds exactly one entry: the key comes from the first element of one
        // getUserSegmentName() call and the value from the second element of another call,
        // converted to a string.
        BillingViewModel(
            androidApplication(),
            billingMapData =
            mapOf(RemoteConfigKeys.getUserSegmentName().first to RemoteConfigKeys.getUserSegmentName().second.toString())
        )
    }
    single { LibraryIndex(androidContext(), get()) }
    single { CoverLoader() }
    single { GameInteractor(androidApplication(), get(), false, get(), get()) }
    single<CoreUpdater> { CoreDownloader(get(), get()) }
    // createdAtStart makes Koin build this when the module starts, so ad setup runs at launch and
    // AdConfigSource must already be resolvable then.
    single<SettingsRepository>(createdAtStart = true) {
        // The cast throws if the config's second element is not a String; when parse returns null,
        // every id below falls back to its resource.
        val adsConfigIds = AdsConfigIds.parse(ExperimentConfig.adsUnitIds.second as String)
        val adConfigSource = get<AdConfigSource>()
        // Each id falls back on its own, so a parsed config with a null interAdsId but a set
        // nativeAdsId mixes one resource id with one remote id.
        val interAdmobId =
            adsConfigIds?.interAdsId
                ?: androidContext().getString(R.string.interstitial_ads_id)
        val bannerAdmobId =
            adsConfigIds?.bannerRefresh30sId
                ?: androidContext().getString(R.string.banner_collapsible_ads_id)
        val nativeAdsId =
            adsConfigIds?.nativeAdsId
                ?: androidContext().getString(R.string.native_ads_id)
        val appOpenAdsId =
            adsConfigIds?.openAdsId
                ?: androidContext().getString(R.string.open_app_ads_id)

        val settingRepository = SettingsRepository(
            context = androidApplication(),
            adsInterstitialAdThreshold = LinkedHashMap(),
            isShowAds = FeatureFlags.isShowAds(),
            isTesting = FeatureFlags.isTesting(),
            interstitialUnitId = interAdmobId,
            bannerId = bannerAdmobId,
            openAppAdsId = appOpenAdsId,
            nativeAdsId = nativeAdsId,
        )
        // AWS ids always come from resources, and FeatureFlags.isAwsEnabled() is passed as the
        // third argument.
        adConfigSource.initAds(
            androidApplication(),
            AwsAdsConfig(
                appId = androidContext().getString(R.string.aws_app_id),
                inter = androidContext().getString(R.string.aws_inter_id),
                banner = androidContext().getString(R.string.aws_banner_id)
            ),
            FeatureFlags.isAwsEnabled(),
        )
        // Mediation extras per ad type, falling back to AdMob with an empty bundle
        settingRepository.setInitParamsCallback { adsType ->
            arrayListOf(
                when (adsType) {
                    // The callback returns a one-element list; only INTER and REWARD have their
                    // own extras, and every other type uses the banner extras.
                    AdsType.INTER -> adConfigSource.interExtras()
                        ?: Pair(
                            AdMobAdapter::class.java,
                            Bundle(),
                        )

                    AdsType.REWARD -> adConfigSource.rewardExtras()
                        ?: Pair(
                            AdMobAdapter::class.java,
                            Bundle(),
                        )

                    else -> adConfigSource.bannerExtras()
                        ?: Pair(
                            AdMobAdapter::class.java,
                            Bundle(),
                        )
                }
            )
        }
        // The lambda's last expression is the value Koin stores as the singleton.
        settingRepository
    }
    single<app.settings.SettingsManager> { app.settings.SettingsManager(androidContext(), get()) }
}
