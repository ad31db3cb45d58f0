package co.solvaza.library.security

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.base.BaseApplication
import app.config.PreferenceKeys
import gba.game.emulator.metaverse.R
import app.billing2.BillingTask

/**
 * Runs when the trial alarm fires. It clears that alarm, then posts a reminder tagged
 * BillingTask.TRIAL.
 */
class NotificationTrialReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val alarmManager =
            context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val trialIntent = Intent(context, NotificationTrialReceiver::class.java)
        // The same component and request code as the scheduled alarm make this PendingIntent match
        // it. FLAG_CANCEL_CURRENT replaces any existing one.
        val trialPendingIntent = PendingIntent.getBroadcast(
            context,
            PreferenceKeys.getTrialRequestCode(),
            trialIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Both the alarm and the PendingIntent are cancelled, so the reminder does not fire again.
        alarmManager.cancel(trialPendingIntent)
        trialPendingIntent.cancel()

        val application = BaseApplication.getInstance()
        application.showNotificationWarning(
            context,
            context!!.getString(R.string.string_reminder),
            context.getString(R.string.string_waring_trial),
            BillingTask.TRIAL
        )
    }

}
