package testutil

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Lets the main looper run for about a second of clock time, with the app's background work in between. */
fun settle() = repeat(20) {
    // Each round moves the clock 50 ms: 20 rounds give 1 s of clock time and about 0.4 s of real
    // sleep.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    Thread.sleep(20)
}

/** Runs the main looper's due work twenty times, with the app's background work in between; the clock stands still. */
fun idleMain() = repeat(20) {
    // idle runs only tasks already due, so delayed posts stay queued.
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(20)
}

/** The shown text views under [view]. */
fun textViews(view: View): List<TextView> = when {
    // A hidden view drops its whole subtree, even children marked visible.
    !view.isShown -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
    view is TextView -> listOf(view)
    else -> emptyList()
}

fun texts(view: View): List<String> = textViews(view).map { it.text.toString() }

/** Takes every activity start the app has asked for so far. */
fun startedActivities(): List<Intent> = generateSequence {
    // The sequence stops at the first null and consumes what it reads, so a second call returns
    // only newer starts.
    shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
}.toList()

/**
 * Opens a first screen, as the launcher screen comes before MainActivity: the app's first-activity setup loads the
 * remote config defaults into ExperimentConfig, so a test's own values set afterwards stay.
 */
fun openFirstScreen() {
    Robolectric.buildActivity(Activity::class.java).setup()
    settle()
}
