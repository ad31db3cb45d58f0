/*
 * Posts local notifications through one stored helper. create builds the helper, fills in defaults
 * for channel and sound, and keeps it. The static show forwards to that helper, or does nothing if
 * create was never called. Each notification opens either whatever handles a given action or the
 * entry activity, and can carry one string extra. It uses big-text style, or big-picture style
 * when an image is given. On Android O and later the channel is created on every show before
 * posting.
 */
package app.tracking

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.core.app.NotificationCompat
import app.config.PreferenceKeys

class NotificationHelper private constructor(
    val context: Context,
    val entryActivity: Class<out ComponentActivity>,
    val iconNotification: Int,
    val channelId: String,
    val soundUri: Uri,
) {

    companion object {
        /**
         * The Context passed to create is kept for as long as the helper stays stored; the lint
         * warning about leaking it is suppressed.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: NotificationHelper? = null

        val DEFAULT_SOUND_URI: Uri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        fun getInstance(): NotificationHelper? {
            return instance
        }

        fun setInstance(value: NotificationHelper?) {
            instance = value
        }

        /**
         * Replaces any earlier helper. A null channel id falls back to a fixed default, and a null
         * sound falls back to the system notification sound.
         */
        fun create(
            context: Context,
            entryActivity: Class<out ComponentActivity>,
            iconNotification: Int,
            channelId: String? = null,
            defaultSoundUri: Uri? = null
        ): NotificationHelper {
            val channelId = channelId ?: "fcm_default_channel"
            val defaultSoundUri = defaultSoundUri ?: DEFAULT_SOUND_URI
            val instance = NotificationHelper(
                context,
                entryActivity,
                iconNotification,
                channelId,
                defaultSoundUri
            )
            setInstance(instance)
            return instance
        }

        /**
         * Lets callers post without holding a helper; the notification is silently dropped if
         * create has not run.
         */
        fun show(
            title: String?,
            text: String?,
            intentAction: String?,
            extraValue: String?,
            largeImage: Bitmap?
        ) {
            val instance = getInstance()
            if(instance!= null) {
                instance.show(title, text, intentAction, extraValue, largeImage)
            }

        }
    }


    private fun show(
        title: String?,
        text: String?,
        intentAction: String?,
        extraValue: String?,
        largeImage: Bitmap?
    ) {

        // With an action, the intent is implicit and the system resolves it. Without one, it
        // targets the entry activity explicitly.
        val intent = if (intentAction != null) {
            Intent(intentAction)
        } else {
            Intent(context, entryActivity)
        }
        // CLEAR_TOP brings an existing instance of the target forward and clears the activities
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (extraValue != null) {
            intent.putExtra(PreferenceKeys.getEntryExtraKey(), extraValue)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one PendingIntent,
        // whose extras the latest call overwrites. From Android S an explicit mutability flag is
        // required; before that, the intent is one-shot.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notificationBuilder =
            NotificationCompat.Builder(context, channelId)

        notificationBuilder
            .setSmallIcon(iconNotification)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setContentIntent(pendingIntent)
            .setStyle(NotificationCompat.BigTextStyle(notificationBuilder).bigText(text))

        // The picture style replaces the big-text style set above. bigLargeIcon(null) hides the
        // large icon while the notification is expanded.
        if (largeImage != null) {
            notificationBuilder.setLargeIcon(largeImage)
            notificationBuilder.setStyle(
                NotificationCompat
                    .BigPictureStyle()
                    .bigPicture(largeImage)
                    .bigLargeIcon(null as Bitmap?)
            )
        }

        val notificationManager =
            context.getSystemService(Context
                .NOTIFICATION_SERVICE) as NotificationManager

        // Creating a channel whose id already exists does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Channel human readable title",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        // Because the id is fixed at 0, each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0, notificationBuilder.build())
    }
}
