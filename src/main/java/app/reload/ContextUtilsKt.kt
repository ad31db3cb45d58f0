/*
 * Holds app-wide Kotlin helpers for Android contexts, activities, views and logging. Intent
 * helpers launch URLs, choosers and support mail and catch launch failures. Crash reporting goes
 * through recordError, recordThrowable and setCrashlyticsKey, which other helpers call on failure.
 * The top-level currentDialog is shared state: showWarningDialog fills it and dismissDialog closes
 * it. createGson supplies the JSON setup used by toJsonString, while the many log variants all end
 * in String.log.
 */
package app.reload

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.annotation.RequiresPermission
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import co.solvaza.library.managers.ImprovedDateTypeAdapter
import co.solvaza.library.objects.ForceUpdateModel
import com.google.firebase.FirebaseOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import gba.game.emulator.metaverse.R
import app.config.defaultVibrationDuration
import app.config.notificationId
import app.time.Period
import app.annotations.ExcludeFromJson
import app.annotations.ExcludeFromJsonAlt
import app.models.SupportData
import app.billing2.VersionCheckType
import app.billing.DeviceInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Context.openUri(uri: Uri, onFailure: (() -> Unit)?) {
    try {
        // The new-task flag lets this start from a non-activity context such as an application
        // context.
        val intent = Intent(Intent.ACTION_VIEW, uri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    } catch (e: Exception) {
        e.printStackTrace()
        // Any launch failure, not only a missing handler, reaches onFailure.
        onFailure?.invoke()
    }
}


fun Context.openUrlChooser(url: String, urlTitle: String) {
    startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)),
            urlTitle
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

// Converts a period string into readable text, e.g. "2 Weeks".
fun formatPeriod(period: String): String {
    // An empty period returns "" before parsing, and a parse failure is recorded and also yields
    // "". A period whose units are all zero likewise ends as "".
    if (period == "") return ""
    val parsedPeriod = try {
        Period.parse(period)
    } catch (e: Exception) {
        recordError(e)
        return ""
    }

    // Each unit is appended only when non-zero, and plural forms carry a trailing space that
    // trim() removes at the end. A count of 1 gets no number, so one week plus three days comes
    // out as "3 Days Week".
    return (buildString {
        append(
            when (val days = parsedPeriod.days()) {
                0 -> ""
                1 -> "Day "
                else -> "$days Days "
            }
        )
        append(
            when (val week = parsedPeriod.weeks()) {
                0 -> ""
                1 -> "Week "
                else -> "$week Weeks "
            }
        )
        append(
            when (val month = parsedPeriod.months()) {
                0 -> ""
                1 -> "Month "
                else -> "$month Months "
            }
        )
        append(
            when (val year = parsedPeriod.years()) {
                0 -> ""
                1 -> "Year "
                else -> "$year Years "
            }
        )
    }).trim()
}


/**
 * Returns the block's value, or null on failure after onError and then crash recording run. A
 * block that legitimately returns null cannot be told apart from a failure.
 */
inline fun <R> runCatchingOrLog(
    block: () -> R,
    noinline onError: ((Throwable) -> Unit)? = null
): R? {

    return runCatching {
        block()
    }.onFailure {
        onError?.invoke(it)
        recordThrowable(it)
    }.getOrNull()
}

fun runOnMainThread(callback: () -> Unit) {
    // The callback is always posted, so even on the main thread it runs after the current message
    // rather than immediately.
    Handler(Looper.getMainLooper()).post {
        callback()
    }
}

// Runs callback on a new background thread; work that touches views goes back through
// runOnMainThread.
fun runInBackground(callback: () -> Unit) {
    Thread(callback).start()
}

// Opens the URL; if nothing can handle it, falls back to the app's Play Store page.
fun Context.openUrlOrPlayStore(url: String) {
    // The fallback passes a null onFailure, so if the store link also fails it is only printed.
    openUri(Uri.parse(url)) {
        openUri(
            Uri.parse(
                "https://play.google.com/store/apps/details?id=$packageName"
            ),
            null
        )
    }
}

fun showWarningDialog(activity: Activity, callback: (() -> Unit)?) {
    // Any previous reference in currentDialog is replaced, so dismissDialog only reaches the most
    // recent warning dialog.
    currentDialog = AlertDialog
        .Builder(activity)
        .setIcon(com.applovin.sdk.R.drawable.applovin_ic_warning)
        .setTitle(activity.getString(R.string.update_warning_title))
        .setMessage(activity.getString(R.string.update_warning_message))
        .setNegativeButton(activity.getString(R.string.update_warning_negative)) { _, _ ->
            callback?.invoke()
        }
        .setOnCancelListener {
            // The negative button and cancel each run the callback; the dismiss that follows
            // runs it no second time.
            callback?.invoke()
        }
        .create()
    currentDialog?.show()
}

fun String.log(tag: String = "CUSTOM_LOG") {
    // Log output is disabled; this is a no-op.
}

fun String.log2() = log()

@JvmName("log2Message")
fun log2(message: String) = message.log()

fun logMessage(message: String) = message.log()

fun logd(message: String) = message.log()

fun String.logDebug() = log()

@JvmName("logDebugMessage")
fun logDebug(message: String) = message.log()

fun String.logError() = log()

@JvmName("logErrorMessage")
fun logError(message: String) = message.log()

fun String.showToast(context: Context, isLong: Boolean = false): String {
    Toast.makeText(context, this, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    // Returning the receiver lets the message continue in a call chain.
    return this
}

/**
 * The defaults are evaluated against this activity, so the subject and device footer describe the
 * running app.
 */
fun Activity.sendSupportEmail(
    supportMail: String = getString(R.string.default_support_email),
    title: String = getString(R.string.default_send_mail_title),
    subject: String = defaultSupportSubject(),
    footer: String = buildDeviceInfoFooter(),
    supportData: SupportData? = null
): Boolean {
    try {
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:")
                    putExtra(Intent.EXTRA_EMAIL, arrayOf(supportMail))
                    putExtra(Intent.EXTRA_SUBJECT, subject)
                    // The leading blank lines leave room for the user to write above the device
                    // footer.
                    putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n" + footer)
                },
                title
            )
        )
        // The support data is recorded only after the chooser started. A plain Gson is used, so
        // the exclusion annotations are not applied and a null supportData appears as "null".
        setCrashlyticsKey("Support_data", "Support data : $subject ||| ${Gson().toJson(supportData)} ||| $footer")
        return true
    } catch (exception: ActivityNotFoundException) {
        // Only a missing mail handler returns false, and other exceptions propagate to the caller.
        return false
    }
}

fun Any.toJsonString(): String {
    return try {
        // It uses createGson, so nulls are written and annotated fields skipped; any failure is
        // recorded and returns "".
        createGson().toJson(this)
    } catch (e: Exception) {
        recordError(e)
        ""
    }
}


@RequiresPermission(allOf = [Manifest.permission.VIBRATE])
fun Context.vibrate(patterns: Array<Long> = arrayOf(defaultVibrationDuration)) {
    try {
        (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
            .apply {
                // On API 26 and above, VibrationEffect is used, and -1 means no repeat for the
                // waveform and default amplitude for the one-shot. For example, arrayOf(0, 100,
                // 50, 100) waits 0 ms, vibrates 100 ms, pauses 50 ms, then vibrates 100 ms. An
                // empty array vibrates nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (patterns.size > 1) {
                        vibrate(
                            VibrationEffect.createWaveform(
                                patterns.toLongArray(),
                                -1
                            )
                        )
                    } else if (patterns.size == 1) {
                        vibrate(
                            VibrationEffect.createOneShot(
                                patterns[0],
                                -1
                            )
                        )
                    }
                } else {
                    if (patterns.size > 1) {
                        vibrate(patterns.toLongArray(), -1)
                    } else if (patterns.size == 1) {
                        vibrate(patterns[0])
                    }
                }
            }
    } catch (e: Exception) {
        // Vibration failures are ignored.
    }
}

@RequiresPermission(allOf = [Manifest.permission.VIBRATE])
fun Fragment.vibrateFromFragment(patterns: Array<Long> = arrayOf(defaultVibrationDuration)) {
    // A fragment with no attached context does nothing.
    context?.vibrate(patterns)
}


fun Context.buildDeviceInfoFooter(): String {
    // It fills the device_info_footer string with the app name, version name, package, Android
    // release and the IMEI, or the literal "IMEI" when none is returned.
    val version = packageManager.getPackageInfo(packageName, 0).versionName
    val androidVersion = Build.VERSION.RELEASE
    return getString(
        R.string.device_info_footer,
        getApplicationName(),
        version,
        packageName,
        androidVersion,
        DeviceInfo.getIMEI(this) ?: "IMEI"
    )
}

fun Context.defaultSupportSubject(): String {
    return getString(R.string.default_support_subject_format, getApplicationName())
}

fun cancelNotification(context: Context) {
    try {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(
            notificationId
        )
    } catch (e: Exception) {
        // A failure here is swallowed, and only the stack trace is filled in.
        e.fillInStackTrace()
    }
}

fun AppCompatImageView.tintImage(context: Context, colorRes: Int, isResId: Boolean) {
    // When isResId is true, colorRes is a color resource resolved through getColorCompat;
    // otherwise it is already a color int.
    if (isResId)
        setColorFilter(
            context.getColorCompat(colorRes),
            android.graphics.PorterDuff.Mode.SRC_ATOP
        )
    else
        setColorFilter(
            colorRes,
            android.graphics.PorterDuff.Mode.SRC_ATOP
        )
}

fun Context.areAllPermissionsGranted(list: List<String>): Boolean {
    // Every permission is checked before the result is combined, and an empty list yields true.
    return list.map {
        checkCallingOrSelfPermission(it)
    }.all {
        it == PackageManager.PERMISSION_GRANTED
    }
}

fun isNull(item: Any?): Boolean = item == null

/**
 * The JvmName keeps this from clashing with isNull(Any?), as both would compile to a static
 * isNull(Object).
 */
@JvmName("isNullReceiver")
fun Any?.isNull(): Boolean = isNull(this)

// Keys and values become strings; a null value becomes "null".
fun Map<*, *>.toStringMap(): Map<String, String> = entries.associate { it.key.toString() to it.value.toString() }

@Suppress("UNCHECKED_CAST")
fun <T : Any> Any.unsafeCast(): T = this as T

/**
 * It leaves currentDialog set, and does nothing while the activity is finishing or destroyed.
 */
fun dismissDialog(activity: Activity) {
    if (!(activity.isFinishing || activity.isDestroyed)) {
        currentDialog?.dismiss()
    }
}

@SuppressLint("SimpleDateFormat")
fun Date.formatDate(format: String): String {
    // Locale.ROOT keeps month names and digits independent of the device language.
    return SimpleDateFormat(format, Locale.ROOT).format(this)
}

fun String.toSpanned(): Spanned {
    return HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)
}

fun Context.getApplicationName(): String {
    val stringId = applicationInfo.labelRes
    // A labelRes of 0 means the label was given as literal text, so nonLocalizedLabel is used
    // instead of a resource lookup.
    return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else getString(stringId)
}

fun Context.getColorCompat(colorRes: Int): Int =
    ContextCompat.getColor(this, colorRes)

// Skips classes and fields carrying either exclusion annotation, both when writing and reading JSON.
fun createGson(): Gson = GsonBuilder()
    .serializeNulls()
    .registerTypeAdapter(Date::class.java, ImprovedDateTypeAdapter())
    .addSerializationExclusionStrategy(object : ExclusionStrategy {
        override fun shouldSkipClass(clazz: Class<*>): Boolean {
            return clazz.getAnnotation(ExcludeFromJson::class.java) != null ||
                    clazz.getAnnotation(ExcludeFromJsonAlt::class.java) != null
        }

        override fun shouldSkipField(f: FieldAttributes): Boolean {
            return f.getAnnotation(ExcludeFromJson::class.java) != null ||
                    f.getAnnotation(ExcludeFromJsonAlt::class.java) != null
        }
    })
    .addDeserializationExclusionStrategy(object : ExclusionStrategy {
        override fun shouldSkipClass(clazz: Class<*>): Boolean {
            return clazz.getAnnotation(ExcludeFromJson::class.java) != null ||
                    clazz.getAnnotation(ExcludeFromJsonAlt::class.java) != null
        }

        override fun shouldSkipField(f: FieldAttributes): Boolean {
            return f.getAnnotation(ExcludeFromJson::class.java) != null ||
                    f.getAnnotation(ExcludeFromJsonAlt::class.java) != null
        }
    })
    .create()

/**
 * Flags of 0 request only the basic package fields; on failure the error is recorded and null
 * returned.
 */
fun Context.getPackageInfoOrNull(): PackageInfo? {
    return try {
        packageManager.getPackageInfo(packageName, 0x00)
    } catch (e: Exception) {
        recordError(e)
        null
    }
}

// True when the app carries a Firebase configuration (google_app_id and the other google-services
// strings).
fun isFirebaseAvailable(context: Context): Boolean = FirebaseOptions.fromResource(context) != null

fun Context.getPreferences(): SharedPreferences {
    // The preference file is named after the package and opened in private mode.
    return getSharedPreferences(packageName, Context.MODE_PRIVATE)
}

// Calls the binding class's static inflate(LayoutInflater) through reflection.
fun <T : Any> inflateBinding(inflater: LayoutInflater, clazz: Class<T>): T {
    // The null receiver works because inflate is static. A class without that method throws
    // NoSuchMethodException to the caller.
    return clazz.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater)
        .unsafeCast()
}

fun setCrashlyticsKey(key: String, value: String) {
    try {
        "CustomKey: $key = $value".log()
        // The pair is written as a Crashlytics log line rather than a custom key, and any failure,
        // such as Crashlytics being unavailable, is caught.
        FirebaseCrashlytics.getInstance().log("$key  = $value")
    } catch (e: Exception) {
        "Error: ${e.message}".log()
    }
}

fun recordError(e: Exception) {
    "Error: ${e.message}".log()
    e.printStackTrace()
    try {
        FirebaseCrashlytics.getInstance().recordException(e)
    } catch (ex: Exception) {
        "Error: ${ex.message}".log()
    }
}

fun recordThrowable(e: Throwable) {
    e.printStackTrace()
    // Unlike recordError, failures from Crashlytics here are not caught, so they reach the caller,
    // including runCatchingOrLog's onFailure.
    FirebaseCrashlytics.getInstance().recordException(e)
}

// True when the trigger interval has passed since the last show and this trigger is in the list.
fun String.shouldShowInterstitial(interstitialTriggerTime: Pair<Long, List<String>>?, lastShowTime: Long): Boolean {
    // A null config becomes a zero interval with an empty list, so the result is always false.
    // With an interval of 60000 ms, a last show 100000 ms ago and this trigger listed, 100000 >
    // 60000 gives true; the comparison is strict.
    val pair: Pair<Long, List<String>> = interstitialTriggerTime ?: Pair(0L, listOf())
    return (System.currentTimeMillis() - lastShowTime > pair.first && pair.second.contains(this))
}

fun View.updateViewState(isDisabled: Boolean) {
    if (isDisabled) {
        // INVISIBLE keeps the view's layout space, so surrounding views do not shift.
        visibility = View.INVISIBLE
        isEnabled = false
    } else {
        visibility = View.VISIBLE
        isEnabled = true
    }
}

/**
 * This is a single process-wide slot written by showWarningDialog and read by dismissDialog.
 */
var currentDialog: Dialog? = null

fun isForceUpdateRequired(data: ForceUpdateModel, version: Int): Boolean {
    return try {
        // An empty type defaults to TO, and other types are upper-cased before valueOf. An unknown
        // name throws and ends in false through the catch.
        when (if (data.type.isEmpty()) {
            VersionCheckType.TO
        } else {
            VersionCheckType.valueOf(data.type.uppercase())
        }) {
            // Suppose data.version is 12 with version 10 installed: TO gives true. For FROM_TO
            // with version 5 and endVersion 10, an installed 7 gives true, while 5 or 10 give
            // false because both bounds are exclusive.
            VersionCheckType.TO -> data.version > version
            VersionCheckType.FROM_TO -> data.version < version && data.endVersion > version
            VersionCheckType.LIKE -> data.version == version
        }
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
