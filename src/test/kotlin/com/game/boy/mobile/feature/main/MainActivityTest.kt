/*
 * Drives MainActivity under Robolectric and checks its shell: each bottom-navigation tab shows its
 * screen, the add button starts disabled, toolbar icons open the store or the remove-ads dialog, a
 * later run offers save sync, a crash starts ExceptionActivity exactly once, and adding games on
 * Android 9 asks for storage again. Each test builds a fresh activity with setup() and calls
 * idleMain() so posted work runs before it asserts. Started activities are read from the
 * application shadow's queue, which tests drain first wherever setup may already have started
 * some. Shared state changed here (the remove-ads flag, the default uncaught-exception handler,
 * SDK_INT) is restored in finally blocks, and tearDown stops the app after each test.
 */
package com.game.boy.mobile.feature.main

import android.Manifest
import android.content.Context
import android.os.Build
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceFragmentCompat
import com.game.boy.mobile.feature.categories.CategoriesFragment
import com.game.boy.mobile.feature.home.HomeFragment
import com.game.boy.mobile.feature.setttings.SettingsFragment
import com.game.boy.mobile.feature.theme.ThemeFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import gba.game.emulator.metaverse.R
import app.remoteconfig.ExperimentConfig
import com.game.boy.mobile.ds.ZennoToActivity
import com.game.boy.mobile.feature.ExceptionActivity
import com.game.boy.mobile.feature.dialog.OptSyncFunctionDialog
import com.game.boy.mobile.feature.dialog.RemoveAdsDialog
import org.koin.core.context.GlobalContext
import org.robolectric.util.ReflectionHelpers
import storage.KeyValueStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.indexTestRom
import testutil.idleMain
import testutil.stopApp
import testutil.texts

/**
 * The main shell: the bottom navigation's tabs and what each shows, and the add button's folder check.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Robolectric's application, used for strings, the package manager and the queue of started
     * activities.
     */
    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * Reads the fragment the navigation host currently shows; the cast throws if nav_host_fragment
     * is not a NavHostFragment, and the result is null while no fragment is primary.
     */
    private fun shownFragment(activity: MainActivity): Fragment? =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment

    @After
    fun tearDown() = stopApp()

    @Test
    fun eachTabShowsItsScreenAndHomeListsTheGames() {
        // A game is indexed before the activity starts, so the home list checked at the end has a
        // title to show.
        val game = indexTestRom(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain()
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        // Each pair is a tab id and the fragment class it must show; home comes last so the final
        // assertion reads the home screen.
        listOf(
            R.id.navigation_categories to CategoriesFragment::class.java,
            R.id.navigation_theme to ThemeFragment::class.java,
            R.id.navigation_settings to SettingsFragment::class.java,
            R.id.navigation_home to HomeFragment::class.java,
        ).forEach { (tab, screen) ->
            nav.selectedItemId = tab
            idleMain()
            val fragment = shownFragment(activity)
            assertTrue("$tab shows ${fragment?.javaClass}", screen.isInstance(fragment))
            assertNotNull(fragment!!.view)
            // For a preference screen the version entry must be found, which shows its preferences
            // were inflated.
            if (fragment is PreferenceFragmentCompat) {
                assertNotNull(fragment.findPreference(app.getString(R.string.key_version_app)))
            }
        }
        // texts() collects the strings in the home view; the indexed game's title must be among
        // them.
        assertTrue(texts(shownFragment(activity)!!.requireView()).contains(game.title))
    }

    @Test
    fun addingGamesWaitsForAChosenFolder() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain()
        val add = activity.findViewById<View>(R.id.dv_add)
        // With no folder chosen yet, the add view is disabled and drawn at half opacity.
        assertFalse(add.isEnabled)
        assertEquals(0.5f, add.alpha)
    }

    @Test
    fun toolbarIconsOpenTheStoreOrTheRemoveAdsOffer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain()
        // Empties the queue of activities started during setup, so the next read returns the one
        // the premium tap starts.
        while (shadowOf(app as android.app.Application).nextStartedActivity != null) Unit
        activity.findViewById<View>(R.id.view_premium).performClick()
        idleMain()
        assertEquals(ZennoToActivity::class.java.name,
            shadowOf(app as android.app.Application).nextStartedActivity?.component?.className)

        // Turns the remove-ads flag on for this tap; the flag lives on a shared object, so finally
        // turns it off again even when the assertion fails.
        ExperimentConfig.isRemoveAdsEnabled.second = true
        try {
            activity.findViewById<View>(R.id.view_remove_ads).performClick()
            idleMain()
            // The dialog is looked up by a tag equal to its simple class name.
            assertNotNull(activity.supportFragmentManager.findFragmentByTag(RemoveAdsDialog::class.java.simpleName))
        } finally {
            ExperimentConfig.isRemoveAdsEnabled.second = false
        }
    }

    @Test
    fun laterRunOffersSaveSyncAndACrashOpensTheErrorScreen() {
        // Marks the first run as done, so this start counts as a later run, which must show the
        // save-sync offer dialog.
        GlobalContext.get().get<KeyValueStorage>().putBoolean("pref_run_first_time", false)
        // The activity is expected to install its own default handler; the previous one is kept so
        // finally can restore it and later tests don't send crashes to the error screen.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain()
        val offer = activity.supportFragmentManager.findFragmentByTag(OptSyncFunctionDialog::class.java.simpleName)
        assertNotNull(offer)

        try {
            // Calls the installed handler directly with a test exception instead of throwing one,
            // so the test thread keeps running.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        val error = shadowOf(app as android.app.Application).nextStartedActivity
        assertEquals(ExceptionActivity::class.java.name, error?.component?.className)
        // Any extra holding the message passes; this test does not fix the key it is stored under.
        assertTrue(error!!.extras!!.keySet().any { error.extras!!.get(it) == "boom" })
    }

    @Test
    fun aCrashAfterTheScreenTurnedOpensOneErrorScreen() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleMain()
        // Recreating builds a second activity instance; a crash afterwards must still start the
        // error screen once, not once per instance.
        controller.recreate()
        idleMain()
        while (shadowOf(app as android.app.Application).nextStartedActivity != null) Unit
        try {
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        // generateSequence stops at the first null, so this collects every activity the crash
        // started.
        val started = generateSequence { shadowOf(app as android.app.Application).nextStartedActivity }.toList()
        assertEquals(listOf(ExceptionActivity::class.java.name), started.map { it.component?.className })
    }

    @Test
    fun addingGamesOnAndroid9AsksForStorageAgainAfterADenial() {
        indexTestRom(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain()
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        // A rationale flag of true is how the platform reports an earlier denial.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        val sdk = Build.VERSION.SDK_INT
        // Forces SDK_INT to 28 (Android 9) only around the click; the field is static, so finally
        // puts the real value back.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            activity.findViewById<View>(R.id.v_add_games).performClick()
            idleMain()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // The last permission request must ask for write-external-storage and nothing else.
        assertEquals(listOf(permission), shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList())
    }
}
