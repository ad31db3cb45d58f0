package app.billing

import android.content.Context
import app.reload.recordError
import gba.game.emulator.metaverse.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object DeviceIdUploader {
    /**
     * Posts the advertising id, with the app's package, to the device-id server named by
     * R.string.device_id_upload_url; the API key, when the app has one, goes in X-Api-Key. Blocking,
     * so it runs off the main thread; a failure is recorded, and the next successful remote-config
     * fetch sends the id again.
     */
    fun upload(apiKey: String?, deviceId: String, context: Context) {
        try {
            // Only the connect wait is bounded, at 5 seconds; reading the answer keeps the default
            // timeout.
            val connection = URL(context.getString(R.string.device_id_upload_url)).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 5000
            connection.setRequestProperty("Content-Type", "application/json")
            apiKey?.let { connection.setRequestProperty("X-Api-Key", it) }
            val body = JSONObject().put("device_id", deviceId).put("package", context.packageName)
            // Writing the body sends the request, and responseCode then waits for the answer.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Any code outside 2xx is recorded, never thrown, so the caller goes on either way.
            if (connection.responseCode !in 200..299) {
                recordError(IllegalStateException("Device id upload: HTTP ${connection.responseCode}"))
            }
            connection.disconnect()
        } catch (e: Exception) {
            recordError(e)
        }
    }
}
