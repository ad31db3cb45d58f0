package co.solvaza.library.security

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.base.BaseApplication
import app.config.PreferenceKeys
import app.billing2.BillingTask

/**
 * Handles a tap on a billing warning notification: it removes the notification, then re-runs the
 * billing step named by the "type" extra.
 */
class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val application = BaseApplication.getInstance()

        val nMgr = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels the id the warning was posted under, which its intent carries (the shared
        // notification id without it).
        nMgr.cancel(intent?.getIntExtra("notificationId", PreferenceKeys.getNotificationId()) ?: PreferenceKeys.getNotificationId())

        // Without a "type" extra, the notification is only dismissed.
        intent?.getStringExtra("type")?.let {
            // The extra must be the exact name of a BillingTask constant; valueOf throws for any
            // other string.
            val task = BillingTask.valueOf(it)
            when (task) {
                BillingTask.CONNECT -> application.restartBillingManager()
                BillingTask.VERIFY_FAIL, BillingTask.VERIFY -> application.billingManager.queryPurchases()
                BillingTask.PURCHASE -> application.billingManager.queryPurchases()
                BillingTask.PRODUCT -> application.billingManager.queryProducts()
                BillingTask.TRIAL -> application.startActivity(application.billingManager.createTrialIntent(null))
                else -> {}
            }
        }
    }
}
