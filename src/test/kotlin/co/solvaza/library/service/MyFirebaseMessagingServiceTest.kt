/*
 * Sends FCM data messages to the messaging service and checks, through the NotificationManager
 * shadow, that each message becomes a posted notification with its title and body. The second test
 * checks that each notification's open intent carries that message's own data. setupService runs
 * the service's onCreate, so the service has its context before any message arrives.
 */
package co.solvaza.library.service

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import app.config.PreferenceKeys
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.stopApp
import org.robolectric.Shadows.shadowOf

/** An FCM data message posts its notification through NotificationHelper (created by Koin at start). */
@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    @After
    fun tearDown() = stopApp()

    @Test
    fun dataMessagePostsItsNotification() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // The RemoteMessage is built from a Bundle that holds only data keys (title and body),
        // with no notification payload.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("title", "New games")
            putString("body", "Try them now")
        }))
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("New games", shadowOf(notification).contentTitle)
        assertEquals("Try them now", shadowOf(notification).contentText)
    }

    @Test
    fun laterNotificationOpensWithItsOwnData() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        listOf("first", "second").forEach { body ->
            service.onMessageReceived(RemoteMessage(Bundle().apply {
                putString("title", "New games")
                putString("body", body)
            }))
        }
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reading the last notification's content intent catches reuse of the first
        // PendingIntent's extras, which can happen when PendingIntents have equal intents and
        // request codes; in that case the extra would still hold "first".
        val open = shadowOf(shadowOf(manager).allNotifications.last().contentIntent).savedIntent
        assertTrue(open.getStringExtra(PreferenceKeys.getEntryExtraKey())!!.contains("second"))
    }
}
