/*
 * Drives NotificationReceiver with intents that carry a BillingTask name and checks which billing
 * query or action each one reaches. Results are read from the billing manager's purchase status
 * and from Robolectric's notification and activity shadows. The helper receive builds the same
 * kind of intent that the warning notification's action carries. It then idles the main looper, so
 * work the receiver posted finishes before any assertion runs.
 */
package co.solvaza.library.security

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import app.base.BaseApplication
import app.billing2.BillingTask
import app.billing2.LoadStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.stopApp
import org.robolectric.Shadows.shadowOf

/** Billing warning notifications and the billing call each NotificationReceiver action reaches. */
@RunWith(RobolectricTestRunner::class)
class NotificationReceiverTest {

    @After
    fun tearDown() = stopApp()

    private val app = BaseApplication.getInstance()
    private val billing = app.billingManager

    /**
     * The "type" extra holds the enum name, the same form the posted notification's action intent
     * carries, as the first test checks.
     */
    private fun receive(type: BillingTask) {
        NotificationReceiver().onReceive(app, Intent(app, NotificationReceiver::class.java).putExtra("type", type.name))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun billingWarningPostsItsNotificationWithRestartActionWhichRemovesIt() {
        app.showNotificationWarning(app, content = "load failed", type = BillingTask.PURCHASE)
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val notification = manager.allNotifications.single()
        assertEquals("notification_waring", notification.channelId)
        assertEquals("load failed", shadowOf(notification).contentText)
        // savedIntent is the intent wrapped by the action's PendingIntent, so it shows exactly
        // what a tap on the action would deliver.
        val tap = shadowOf(notification.actions.single().actionIntent).savedIntent
        assertEquals(NotificationReceiver::class.java.name, tap.component?.className)
        assertEquals("PURCHASE", tap.getStringExtra("type"))
        // Delivering the tap intent straight to a new receiver must cancel the warning
        // notification.
        NotificationReceiver().onReceive(app, tap)
        assertTrue(manager.allNotifications.isEmpty())
    }

    @Test
    fun purchaseAndVerifyActionsQueryPurchases() {
        listOf(BillingTask.PURCHASE, BillingTask.VERIFY, BillingTask.VERIFY_FAIL).forEach {
            // The status is cleared before each task, so the assertion reflects only the query
            // this task triggered and not the one before it.
            billing.purchaseStatusLiveData().value = null
            receive(it)
            // The task name is the assertion message, so a failure shows which of the three tasks
            // broke.
            assertEquals(it.name, LoadStatus.LOAD_PURCHASE_FAIL, billing.purchaseStatus().value?.purchaseStage())
        }
    }

    @Test
    fun productActionQueriesProducts() {
        receive(BillingTask.PRODUCT)
        assertEquals(LoadStatus.LOAD_PRODUCT_FAIL, billing.purchaseStatus().value?.productStage())
    }

    @Test
    fun connectActionReloadsProductsAndReconnects() {
        // The product list is emptied first, so the assertion below shows that CONNECT loads the
        // lifetime product id again.
        billing.setProducts(emptyList())
        receive(BillingTask.CONNECT)
        assertTrue(billing.productIds().contains("gba.game.emulator.metaverse.lifetime1"))
        // the store stand-in refuses the connection that restartBillingManager opened after releasing the old one
        assertEquals(LoadStatus.CONNECT_FAIL, billing.purchaseStatus().value?.connectStage())
    }

    @Test
    fun trialActionOpensTheSubscriptionsPage() {
        // TRIAL is expected to start a view intent for the store's subscriptions page, not to
        // query billing.
        receive(BillingTask.TRIAL)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertTrue(started.dataString!!.startsWith("https://play.google.com/store/account/subscriptions"))
    }
}
