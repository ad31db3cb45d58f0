/*
 * Opens the settings tab of MainActivity and taps its preferences one at a time, checking which
 * activity or URL each starts, the FAQ screen's text, that HD mode and the display filter reach
 * the game view, that save sync loses its new icon once opened, and that an owned subscription
 * hides the premium entry and gives a manage link. openSettings() drains the started-activity
 * queue, so tap() returns only the intent its click started, and url() unwraps chooser intents
 * before reading their data.
 */
package com.game.boy.mobile.feature.setttings

import android.content.Intent
import android.widget.FrameLayout
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.tracking.BillingViewModel
import com.android.billingclient.api.Purchase
import com.freshchat.consumer.sdk.FaqActivity
import com.game.boy.mobile.ds.ZennoToActivity
import com.game.boy.mobile.feature.main.MainActivity
import com.game.boy.mobile.feature.setttings.save_sync.SaveSyncActivity
import com.game.boy.mobile.feature.theme.ThemeActivity
import com.game.boy.mobile.store.StoreActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.swordfish.libretrodroid.GLRetroView
import gba.game.emulator.metaverse.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import testutil.idleMain
import testutil.indexTestRom
import testutil.playGame
import testutil.stopApp
import testutil.texts

/**
 * The settings tab: each entry, tapped in turn, opens what its code names.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Product id of the weekly subscription, used in the purchase JSON and in the manage-link
     * check.
     */
    private val weekly = "gba.game.emulator.metaverse.weekly1"

    @After
    fun tearDown() = stopApp()

    private fun openSettings(): SettingsFragment {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain()
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        idleMain()
        while (shadowOf(app).nextStartedActivity != null) Unit
        return (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment as SettingsFragment
    }

    /**
     * Looks up a preference by the string of its key resource; !! fails the test when no entry has
     * that key.
     */
    private fun SettingsFragment.entry(key: Int) = findPreference<Preference>(getString(key))!!

    /**
     * Clicks the entry, runs main-thread work and pops the next started intent, null when the
     * click started nothing.
     */
    private fun SettingsFragment.tap(key: Int): Intent? {
        entry(key).performClick()
        idleMain()
        return shadowOf(app).nextStartedActivity
    }

    private fun Intent?.opens() = this?.component?.className

    /** The URL inside a chooser or a plain view intent. */
    private fun Intent?.url(): String? =
        (this?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: this)?.data?.toString()

    @Test
    fun eachEntryOpensWhatItsCodeNames() {
        val settings = openSettings()
        assertEquals(ThemeActivity::class.java.name, settings.tap(R.string.key_theme_pad).opens())
        assertEquals(ZennoToActivity::class.java.name, settings.tap(R.string.key_image_store).opens())
        assertEquals(StoreActivity::class.java.name, settings.tap(R.string.key_store).opens())

        // The mail intent arrives wrapped in a chooser; the inner intent must be a SENDTO with
        // exactly one recipient.
        val mail = settings.tap(R.string.key_email_us)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("support@example-studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())

        assertEquals("market://details?id=${app.packageName}", settings.tap(R.string.key_review_app).url())
        assertEquals("http://www.example-studio.example/privacy-policy/", settings.tap(R.string.key_privacy_policy).url())
        assertEquals("http://www.example-studio.example/terms-of-use/", settings.tap(R.string.key_term_conditions).url())

        // The version entry's title carries the app version, and the consent entry stays hidden in
        // this setup.
        assertEquals("Version 6.8", settings.entry(R.string.key_version_app).title)
        assertFalse("consent is not required here", settings.entry(R.string.key_consent).isVisible)
    }

    @Test
    fun faqOpensItsScreenWithTheTagsAndUserSet() {
        val faq = openSettings().tap(R.string.key_qna)!!
        assertEquals(FaqActivity::class.java.name, faq.opens())
        val screen = Robolectric.buildActivity(FaqActivity::class.java, faq).setup().get()
        // The FAQ screen's text is read as one string and split into lines; its first three lines
        // hold the title, the tags and the contact.
        val lines = texts(screen.window.decorView).single().lines()
        assertEquals(listOf("FAQ", "Tags: game_faq, general", "Contact us: game_emulator"), lines.take(3))
        assertTrue(lines.containsAll(listOf("app_name: ${app.packageName}", "app_version: 6.8")))
    }

    @Test
    fun hdModeAndDisplayFilterReachTheGameView() {
        val settings = openSettings()
        // The click turns HD mode on and setting the list value selects the crt filter, both
        // before a game starts, so the GLRetroView built for the game must carry both.
        settings.entry(R.string.pref_key_hd_mode).performClick()
        (settings.entry(R.string.pref_key_shader_filter) as ListPreference).value = "crt"
        val game = playGame(indexTestRom(app))
        val data = (game.findViewById<FrameLayout>(R.id.gameContainer).getChildAt(0) as GLRetroView).data
        assertTrue(data.hdMode)
        assertEquals("crt", data.shader)
    }

    @Test
    fun saveSyncLosesItsNewMarkOnceOpened() {
        val settings = openSettings()
        // The new-feature icon shows until the save-sync entry is opened; opening stores
        // PREF_NEW_SAVE_SYNC as true and removes the icon.
        assertNotNull(settings.entry(R.string.pref_key_open_save_sync_settings).icon)
        assertEquals(SaveSyncActivity::class.java.name, settings.tap(R.string.pref_key_open_save_sync_settings).opens())
        assertTrue(GlobalContext.get().get<KeyValueStorage>().getBoolean("PREF_NEW_SAVE_SYNC", false))
        assertNull(settings.entry(R.string.pref_key_open_save_sync_settings).icon)
    }

    @Test
    fun anOwnedSubscriptionIsManagedAndHidesThePremiumBanner() {
        val settings = openSettings()
        val billing = GlobalContext.get().get<BillingViewModel>()
        assertTrue(settings.entry(R.string.key_image_store).isVisible)
        // Marks the user premium and publishes one auto-renewing purchase of the weekly product,
        // built from order JSON with an empty signature.
        billing.setPremium(true)
        billing.purchases.value = listOf(
            Purchase(
                """{"orderId":"GPA.1","packageName":"${app.packageName}","productIds":["$weekly"],""" +
                    """"purchaseTime":1,"purchaseState":0,"purchaseToken":"t","autoRenewing":true}""",
                ""
            )
        )
        idleMain()
        // With the subscription owned, the premium store entry is hidden and the manage entry's
        // URL names both the product and the package.
        assertFalse(settings.entry(R.string.key_image_store).isVisible)
        val manage = settings.tap(R.string.key_manage_subscription).url()
        assertTrue("$manage", manage!!.contains("sku=$weekly&package=${app.packageName}"))
    }
}
