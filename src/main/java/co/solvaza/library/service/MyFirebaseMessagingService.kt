package co.solvaza.library.service

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import app.tracking.NotificationHelper

/**
 * Builds one notification from an FCM message. The message may carry a data payload, a
 * notification payload, or both.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Called when a message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.from)

        var title: String? = null
        var body: String? = null
        var clickAction: String? = null
        // Check if message contains a data payload.
        var messageData: String? = null
        if (!remoteMessage.data.isEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
            // If a key is missing, title and body both fall back to "Notification", and
            // clickAction stays null.
            title = if (remoteMessage.data.containsKey("title")) {
                remoteMessage.data["title"]
            } else {
                "Notification"
            }
            body = if (remoteMessage.data.containsKey("body")) {
                remoteMessage.data["body"]
            } else {
                "Notification"
            }

            clickAction = if (remoteMessage.data.containsKey("click_action")) {
                remoteMessage.data["click_action"]
            } else {
                null
            }
            // The whole data map is passed on as a JSON string, including the title and body keys.
            messageData = Gson().toJson(remoteMessage.data)
        }

        var image: Bitmap? = null
        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.notification!!.body)
            title = remoteMessage.notification!!.title
            body = remoteMessage.notification!!.body
            clickAction = remoteMessage.notification!!.clickAction
            // The download runs synchronously, so the notification is shown only after the image
            // fetch finishes or fails.
            image = downloadBitmap(remoteMessage.notification!!.imageUrl?.toString())
        }

        NotificationHelper.show(title, body, clickAction, messageData, image)
    }

    /**
     * Gets a [android.graphics.Bitmap] image from a URL.
     */
    fun downloadBitmap(imageUrl: String?): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val url = URL(imageUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input: InputStream = connection.inputStream
            bitmap = input.use { BitmapFactory.decodeStream(it) }
            connection.disconnect()
        } catch (e: Exception) {
            Log.e(TAG, "Error in getting notification image: " + e.localizedMessage)
            bitmap = null
        }
        return bitmap
    }

    /**
     * Called when the messaging token is refreshed.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
    }

    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }
}
