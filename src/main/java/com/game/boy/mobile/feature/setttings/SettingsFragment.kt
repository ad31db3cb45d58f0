/*
 * Shows the app's settings screen, built from the mobile_settings XML, and routes each tap by
 * preference key to a helper that starts an activity, opens a dialog, a URL chooser, an email
 * client, the Freshchat FAQ or a store flow. onCreatePreferences sets the data store, inflates the
 * screen and sets first visibility. onViewCreated then observes billing purchases and three stored
 * values to keep visibility, summaries and icons current for the view's lifetime.
 * subscribedProduct is shared state: the purchases observer writes it and the manage-subscription
 * action reads it.
 */
package com.game.boy.mobile.feature.setttings

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.freshchat.consumer.sdk.FaqOptions
import com.freshchat.consumer.sdk.Freshchat
import com.game.boy.mobile.feature.main.MainActivity
import com.game.boy.mobile.feature.setttings.save_sync.SaveSyncActivity
import com.game.boy.mobile.feature.theme.ThemeActivity
import app.settings.SettingsManager
import com.swordfish.lemuroid.lib.preferences.SharedPreferencesHelper
import com.swordfish.lemuroid.lib.savesync.SaveSyncManager
import app.reload.dismissDialog
import app.reload.logMessage
import app.reload.openUrlChooser
import app.reload.runCatchingOrLog
import app.reload.sendSupportEmail
import app.reload.showToast
import gba.game.emulator.metaverse.R
import app.tracking.Analytics
import app.tracking.BillingViewModel
import app.tracking.SettingsRepository
import app.themes.AppTheme
import app.zennoto.launchZennoTo
import app.zennoto.openStoreFromFragment
import app.zennoto.trackEvent
import app.zennoto.trackEventWithParams
import app.billing.DeviceIds
import app.ads.BooleanPreferenceLiveData as BooleanPreferenceProperty
import app.ads.PreferenceProperty
import org.koin.android.ext.android.inject
import storage.KeyValueStorage
import app.remoteconfig.AnalyticsEvent
import app.remoteconfig.AnalyticsScreen
import app.remoteconfig.DsCondition
import app.remoteconfig.DsFeatureFlags
import app.utils.FromScreen

class SettingsFragment : PreferenceFragmentCompat() {
    private val settingsViewModel: SettingsViewModel by viewModels {
        SettingsViewModel.SettingsViewModelFactory(
            requireContext(),
        )
    }
    private val sharedSettings: SettingsManager by inject()
    private val consentManager: SettingsRepository by inject()
    private val saveSyncManager: SaveSyncManager by inject()
    private val billingManager: BillingViewModel by inject()
    private val preferences: KeyValueStorage by inject()
    /**
     * Null until an active-purchases emission contains a purchase with products; passed as it
     * stands to showManageSubscription.
     */
    private var subscribedProduct: String? = null
    private val appName = "Game emulator"

    /**
     * Observable stored theme name, defaulting to AppTheme.DEFAULT's name; onViewCreated turns
     * each value into the theme pad summary.
     */
    private val themePreference by lazy {
        PreferenceProperty(
            preferences.sharedPreferences(),
            "PREF_CURRENT_THEME",
            AppTheme.DEFAULT.name,
        )
    }

    /**
     * Becomes true once openSaveSync runs; while it is false the save sync entry carries the "new"
     * tag icon.
     */
    private val saveSyncPreference by lazy {
        BooleanPreferenceProperty(
            preferences.sharedPreferences(),
            "PREF_NEW_SAVE_SYNC",
            false,
        )
    }

    /**
     * Read from the settings manager's own preference store, not from KeyValueStorage, so it
     * follows that store's HD mode key.
     */
    private val hdModePreference by lazy {
        BooleanPreferenceProperty(
            sharedSettings.preferenceStore.sharedPreferences,
            getString(R.string.pref_key_hd_mode),
            false,
        )
    }

    /**
     * The subject comes from a format string filled with "GBA". With no email client the
     * ActivityNotFoundException becomes a toast. With no activity nothing is sent, but the screen
     * is still tracked.
     */
    private fun openSupportEmail() {
        Analytics.trackScreen(ScreenEvents)
        try {
            activity?.let {
                val title = getString(R.string.default_send_mail_subject_format, "GBA")
                it.sendSupportEmail(
                    "support@example-studio.example",
                    title = title,
                )
            }
        } catch (e: ActivityNotFoundException) {
            showMessage(
                "There are no email clients installed.",
                requireContext(),
            )
        }
    }

    private fun openSaveSync() {
        trackEvent(
            AnalyticsEvent.saveSyncOpened,
            mapOf(AnalyticsParam.screen to AnalyticsEvent.settings),
        )
        // Stored before the activity starts, so the saveSyncPreference observer removes the tag
        // icon when the user returns.
        preferences.putBoolean("PREF_NEW_SAVE_SYNC", true)
        startActivity(Intent(activity, SaveSyncActivity::class.java))
    }

    /**
     * Two independent steps. If a cached purchase exists, the first one is consumed and its result
     * observed with the fragment as lifecycle owner. Then, without waiting for that result, a
     * confirmation dialog is shown.
     */
    private fun resetSettings() {
        // Consume the first cached purchase and drop it from the cached list once consumed
        billingManager.purchases.value?.getOrNull(0)?.let { purchase ->
            billingManager.consumePurchase(purchase).observe(this) { sc ->
                logMessage("consume result: $sc")
                // sc is nullable, so only an explicit true changes the cache; false or null leaves
                // it untouched.
                if (sc == true) {
                    // Every cached purchase whose token differs from the consumed one is kept. If
                    // the cached list is null, it stays null.
                    billingManager.purchases.value =
                        billingManager.purchases.value?.filter { it.purchaseToken != purchase.purchaseToken }
                    // Runs after the local filter, so the screen drops the consumed purchase
                    // before the refreshed list arrives.
                    billingManager.refreshPurchases()
                }
            }
        }

        AlertDialog.Builder(requireContext())
            .setTitle(R.string.reset_settings_warning_message_title)
            .setMessage(R.string.reset_settings_warning_message_description)
            .setPositiveButton(
                R.string.ok,
            ) { _, _ ->
                sharedSettings.reset()
                // sharedSettings.reset() runs first so the rebuilt screen shows the reset values;
                // Cancel does nothing.
                resetPreferences()
            }
            .setNegativeButton(R.string.cancel) { _: DialogInterface?, _: Int -> }
            .show()
    }

    /**
     * The cast requires the hosting context to be MainActivity; any other host throws
     * ClassCastException.
     */
    private fun openManageSubscription() {
        Analytics.trackScreen(ScreenEvents)
        (context as MainActivity).showManageSubscription(subscribedProduct)
    }

    /**
     * Keys are compared with string resources. While detached, context?.getString yields null, so
     * those branches could only match a null key. The last two branches use getString, which
     * throws when detached. Handled or not, every click falls through to super, and its result is
     * returned.
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        when (preference.key) {
            context?.getString(R.string.pref_key_reset_settings) -> {
                resetSettings()
            }
            context?.getString(R.string.key_theme_pad) -> {
                openThemeSelector()
            }
            context?.getString(R.string.key_image_store) -> {
                // The offer is started with launch and auto-show both off, under the premium
                // banner condition, tagged with the settings screen as source.
                launchZennoToWithDefaults(
                    activity,
                    false,
                    false,
                    DsCondition.PREMIUM_BANNER,
                    mapOf(AnalyticsParam.source to FromScreen.SETTINGS_SCREEN.name),
                    from = FromScreen.SETTINGS_SCREEN,
                )
            }
            context?.getString(R.string.key_store) -> {
                openStoreFromFragmentWithDefaults(
                    DsCondition.SETTING,
                    from = FromScreen.SETTINGS_SCREEN,
                )
            }
            context?.getString(R.string.key_problems_report) -> {}
            context?.getString(R.string.key_email_us) -> {
                // open mail client
                openSupportEmail()
            }
            context?.getString(R.string.key_manage_subscription) -> {
                openManageSubscription()
            }
            context?.getString(R.string.key_review_app) -> {
                openReviewApp()
            }
            context?.getString(R.string.key_qna) -> {
                openFaq()
            }
            context?.getString(R.string.key_privacy_policy) -> {
                Analytics.trackScreen(ScreenEvents)
                // Opens the link through a chooser, then dismissDialogs closes the activity's
                // dialogs; requireActivity throws if the fragment is detached.
                activity?.openUrlChooser(
                    "http://www.example-studio.example/privacy-policy/",
                    urlTitle = "Open Privacy Policy",
                )
                dismissDialogs()
            }
            context?.getString(R.string.key_term_conditions) -> {
                Analytics.trackScreen(ScreenEvents)
                activity?.openUrlChooser(
                    "http://www.example-studio.example/terms-of-use/",
                    urlTitle = "Open Term And Conditions",
                )
                dismissDialogs()
            }

            getString(R.string.pref_key_open_save_sync_settings) -> {
                openSaveSync()
            }
            getString(R.string.key_consent) -> {
                activity?.let {
                    consentManager.showConsentDialog(it)
                }
            }
        }
        return super.onPreferenceTreeClick(preference)
    }

    private fun trackEvent(name: String, params: Map<String, String>) = trackEventWithParams(name, params)

    private fun showMessage(message: String, context: Context) = message.showToast(context)

    private fun dismissDialogs() = dismissDialog(requireActivity())

    /**
     * Fixes the call shape for launchZennoTo and passes it a HashMap copy of params.
     */
    private fun launchZennoToWithDefaults(
        activity: Activity?,
        isAtLaunch: Boolean,
        isAutoShow: Boolean,
        condition: DsCondition,
        params: Map<String, String>,
        from: FromScreen,
    ) = launchZennoTo(activity, isAtLaunch, isAutoShow, condition, HashMap(params), fromScreen = from)

    private fun openStoreFromFragmentWithDefaults(condition: DsCondition, from: FromScreen) =
        openStoreFromFragment(condition, fromScreen = from)

    private fun openThemeSelector() {
        startActivity(Intent(activity, ThemeActivity::class.java))
    }

    /**
     * The FAQ list is limited to two category tags under the "FAQs" title, and Contact Us to one
     * tag under "Customer Support".
     */
    private fun openFaq() {
        val filterTags = arrayListOf<String>().apply {
            add("game_faq")
            add("general")
        }
        val contactUsFilterTags = arrayListOf<String>().apply {
            add("game_emulator")
        }
        val options =
            FaqOptions()
                .filterByTags(filterTags, "FAQs", FaqOptions.FilterType.CATEGORY)
                .filterContactUsByTags(contactUsFilterTags, "Customer Support")

        // With no context nothing is shown. User properties are set before showFAQs so a
        // conversation started from the FAQ carries them; a missing Android ID is sent as an empty
        // string.
        context?.let {
            Freshchat.getInstance(it).let { freshchat ->
                val properties =
                    mapOf(
                        "app_name" to it.packageName,
                        "app_version" to "6.8",
                        "os_version" to Build.VERSION.RELEASE,
                        "device_id" to DeviceIds.fetchAndroidId(it).orEmpty(),
                    )
                freshchat.setUserProperties(properties)
            }
            Freshchat.showFAQs(it, options)
        }
    }

    /**
     * An empty package name skips everything. Otherwise a market-scheme intent opens the store app
     * in a new task. Only on ActivityNotFoundException does it fall back to the store's web page.
     */
    private fun openReviewApp() {
        Analytics.trackScreen(ScreenEvents)
        val appPackageName: String = activity?.packageName ?: ""
        if (appPackageName.isNotEmpty()) {
            runCatchingOrLog({
                activity?.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$appPackageName"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }, {
                if (it is ActivityNotFoundException) {
                    activity?.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName"),
                        ),
                    )
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Each purchase with products overwrites subscribedProduct with its first product, so the
        // last such purchase wins: [A:[p1], B:[], C:[p3,p4]] gives p3. A null list keeps the old
        // value. The image store entry's visibility is then recomputed with the same rule as
        // onCreatePreferences.
        billingManager.getActivePurchases().observe(viewLifecycleOwner) {
            it?.forEach {
                if (it.products.isNotEmpty()) {
                    subscribedProduct = it.products.first()
                }
            }
            findPreference<Preference>(context?.getString(R.string.key_image_store) ?: "")?.isVisible =
                !billingManager.isPremium() && !DsFeatureFlags.isEnabled()
        }
        themePreference.observe(viewLifecycleOwner) {
            findPreference<Preference>(context?.getString(R.string.key_theme_pad) ?: "")
                ?.setSummary(AppTheme.fromName(it).displayName())
        }
        saveSyncPreference.observe(viewLifecycleOwner) { isSeen ->
            findPreference<Preference>(context?.getString(R.string.pref_key_open_save_sync_settings) ?: "")?.let {
                // Unseen gives the tag icon; seen gives no icon.
                it.icon = if (isSeen) null else ContextCompat.getDrawable(it.context, R.drawable.tag_new)
            }
        }
        hdModePreference.observe(viewLifecycleOwner) { isEnabled ->
            findPreference<Preference>(context?.getString(R.string.pref_key_shader_filter) ?: "")?.let {
                // Enabled gives the bg_empty drawable as icon; disabled removes the icon.
                it.icon = if (isEnabled) ContextCompat.getDrawable(it.context, R.drawable.bg_empty) else null
            }
        }
    }

    private fun resetPreferences() {
        // Rebuild the preference screen from XML
        preferenceScreen = null
        // A null root key inflates the XML from its root. The visibility and title rules in
        // onCreatePreferences are not run here.
        setPreferencesFromResource(R.xml.mobile_settings, null)
    }

    override fun onCreatePreferences(
        savedInstanceState: Bundle?,
        rootKey: String?,
    ) {
        // Set before inflation so every preference reads and writes through this data store.
        preferenceManager.setPreferenceDataStore(
            SharedPreferencesHelper.getSharedPreferencesDataStore(
                requireContext(),
            ),
        )
        setPreferencesFromResource(R.xml.mobile_settings, rootKey)

        findPreference<Preference>(context?.getString(R.string.pref_key_open_save_sync_settings) ?: "")?.let {
            // The save sync entry shows only when the sync manager reports support.
            it.isVisible = (saveSyncManager.isSupported())
        }
        // The reset entry is always hidden, so resetSettings is reachable only if something shows
        // it again.
        findPreference<Preference>(context?.getString(R.string.pref_key_reset_settings) ?: "")?.isVisible = false
        findPreference<Preference>(context?.getString(R.string.key_version_app) ?: "")?.setTitle("Version 6.8")
        // This is only the first value; the active-purchases observer refreshes it on every
        // emission.
        findPreference<Preference>(context?.getString(R.string.key_image_store) ?: "")?.isVisible =
            (!billingManager.isPremium() && !DsFeatureFlags.isEnabled())
        findPreference<Preference>(context?.getString(R.string.key_store) ?: "")?.isVisible =
            !DsFeatureFlags.isEnabled()
        // Hidden once "PREF_USER_RATING" is stored as true; missing counts as false, so the entry
        // shows.
        findPreference<Preference>(context?.getString(R.string.key_review_app) ?: "")?.isVisible =
            !preferences.getBoolean("PREF_USER_RATING", false)
        // The consent entry shows only while the repository says consent is required.
        findPreference<Preference>(context?.getString(R.string.key_consent) ?: "")?.isVisible =
            consentManager.isConsentRequired()
    }
}
