/*
 * Opens the system Wi-Fi settings screen from any Context. It first names the Settings app's Wi-Fi
 * activity directly, and if that start throws any exception, it falls back to the standard
 * ACTION_WIFI_SETTINGS intent. Both intents carry FLAG_ACTIVITY_NEW_TASK, which starting an
 * activity from a non-Activity Context requires.
 */
package app.utils

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings

fun Context.openWifiSettings() {
    val intent = Intent(Intent.ACTION_MAIN, null);
    try {
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.component = ComponentName(
            "com.android.settings",
            "com.android.settings.wifi.WifiSettings"
        );
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK;
        startActivity(intent)
    } catch (activityException: ActivityNotFoundException) {
        // An exception from this fallback start is not caught here and reaches the caller.
        Intent(Settings.ACTION_WIFI_SETTINGS).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(this)
        }
    } catch (nullPointerException: NullPointerException) {
        Intent(Settings.ACTION_WIFI_SETTINGS).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(this)
        }
    } catch (e: Exception) {
        Intent(Settings.ACTION_WIFI_SETTINGS).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(this)
        }
    }
}
