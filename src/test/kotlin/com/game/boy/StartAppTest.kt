package com.game.boy

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import co.solvaza.library.views.zennoTo.CommonZennoToActivity
import com.game.boy.mobile.feature.main.MainActivity
import gba.game.emulator.metaverse.R
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.answerTo
import testutil.installPlayStore
import testutil.openPurchaseSheet
import testutil.idleMain
import testutil.scanFolder
import testutil.stopApp
import testutil.textViews
import testutil.writeRom
import java.io.File
import java.time.Duration

/**
 * Starts the app as the launcher does, on a device with a Play Store (the billing service stand-in): App from the
 * manifest, the launcher activity, then each screen it opens in turn, printing every screen reached with its visible
 * texts (README: "Start the app"). In the store it reaches, it taps the first product and prints the purchase sheet
 * reached and, once the sheet is cancelled, the store again; then, back on the main screen, scans a folder of games
 * the run writes and prints the index work's report and the home list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen, so the home list shows more than one row of games
class StartAppTest {

    @After
    fun tearDown() = stopApp()

    @Test
    fun startsAtTheLauncherAndGoesOn() {
        installPlayStore()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val reached = mutableListOf<String>()
        val opened = mutableListOf<Activity>()
        // At most 5 screens, so a cycle of screens cannot loop forever.
        while (intent != null && reached.size < 5) {
            // Implicit intents are resolved to a component; one nothing resolves ends the walk.
            val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
                ?.let { android.content.ComponentName(it.packageName, it.name) } ?: break
            val activityClass = Class.forName(component.className).asSubclass(Activity::class.java)
            // The resolved component is set on the intent so the activity is built from an
            // explicit intent.
            val activity = Robolectric.buildActivity(activityClass, intent.setComponent(component)).setup().get()
            intent = settle(app)
            opened += activity
            reached += activityClass.simpleName
            println("== screen ${reached.size}: ${activityClass.name}")
            visibleTexts(activity.window.decorView).forEach { println("   \"$it\"") }
            // a screen that waits for its user (onboarding) leads on when its Next button is pressed
            if (intent == null && activity !is CommonZennoToActivity<*>) intent = pressNext(activity, app)
            intent?.let { println("   -> opens $it") }
        }
        assertTrue("the launcher leads to another screen: $reached", reached.size > 1)

        // The walk must end on the store screen; otherwise this cast fails.
        val store = opened.last() as CommonZennoToActivity<*>
        println("== taps the first product of ${store.javaClass.simpleName}")
        // The first product row, or the free-trial button on a store without a product list.
        store.getRecyclerView()?.getChildAt(0)?.performClick() ?: store.findViewById<View>(R.id.btn_free_trial).performClick()
        // If the tap started nothing, it only selected the product and Continue makes the
        // purchase.
        if (shadowOf(app).peekNextStartedActivity() == null) {
            println("   (the tap selects it; taps Continue to buy it)")
            store.findViewById<View>(R.id.btn_next).performClick()
        }
        val (proxy, sheet) = openPurchaseSheet()
        println("== purchase sheet: ${sheet.javaClass.name}")
        visibleTexts(sheet.window.decorView).forEach { println("   \"$it\"") }
        textViews(sheet.window.decorView).single { it.text == "Cancel" }.performClick()
        // Sends the sheet's cancel back through the proxy to the store.
        sheet.answerTo(proxy)
        println("== after the sheet's cancel: ${store.javaClass.name}")
        visibleTexts(store.window.decorView).forEach { println("   \"$it\"") }

        // back on the main screen: Scan, and the folder picker answers with a folder of two games and a text file
        val main = opened.filterIsInstance<MainActivity>().last()
        val folder = File(app.getExternalFilesDir(null), "Games").apply { mkdirs() }
        writeRom(File(folder, "Tiny Racer.gb"))
        writeRom(File(folder, "Pocket Quest.gba"))
        File(folder, "readme.txt").writeText("not a game")
        println("== back on ${main.javaClass.name}: Scan -> OK -> the folder picker answers with $folder")
        folder.list()!!.sorted().forEach { println("   (holds $it)") }
        // A null result fails with the index work's state in the message, to show why no report
        // appeared.
        val report = main.scanFolder(folder)?.dialog as AlertDialog?
        assertNotNull("the library index work reports the new games: " +
            WorkManager.getInstance(app).getWorkInfosForUniqueWork("LibraryIndexWork").get(), report)
        println("== the index work's report")
        visibleTexts(report!!.window!!.decorView).forEach { println("   \"$it\"") }
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val games = listOf("Tiny Racer", "Pocket Quest")
        // Up to 25 idles, stopping once both titles are on screen.
        repeat(25) { if (!visibleTexts(main.window.decorView).containsAll(games)) idleMain() }
        println("== the home tab after OK")
        visibleTexts(main.window.decorView).forEach { println("   \"$it\"") }
        assertTrue("the home tab lists $games", visibleTexts(main.window.decorView).containsAll(games))
    }

    /** Presses the screen's Next button as its user does, until it opens another screen (at most 5 times). */
    private fun pressNext(activity: Activity, app: android.app.Application): Intent? {
        // Only a shown Next button counts; without one the walk ends at this screen.
        val next = activity.findViewById<View>(R.id.btn_next)?.takeIf { it.isShown } ?: return null
        repeat(5) {
            println("   (taps Next)")
            next.performClick()
            // 30 steps is about 3 s after each tap.
            settle(app, 30)?.let { return it }
        }
        return null
    }

    /**
     * Lets the app work for up to 40 s (its billing setup times out after 30 s of real time when the store does not
     * answer); returns the next activity it starts, if any.
     */
    private fun settle(app: android.app.Application, steps: Int = 400): Intent? {
        repeat(steps) {
            // Advances the looper clock by 100 ms, then lets real time pass for background threads
            // and real timers; 400 steps give the 40 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            // No activity started in this step: go on waiting.
            val next = shadowOf(app).nextStartedActivity ?: return@repeat
            // the system's permission dialog is not one of the app's screens: it stays unanswered
            if (next.action == "android.content.pm.action.REQUEST_PERMISSIONS") println("   (asks for a permission)")
            else return next
        }
        return null
    }

    /**
     * A hidden view hides its whole subtree, so it is skipped without visiting children.
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
