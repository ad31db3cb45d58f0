package app.config

/**
 * Fixed keys, ids and limits shared by the billing, notification and store code.
 */
object PreferenceKeys {
    /**
     * Same value as the top-level notificationId below.
     */
    fun getNotificationId() = notificationId

    /** Request code of the trial reminder alarm and of its cancelling PendingIntent. */
    fun getTrialRequestCode() = 1001

    /** Intent extra carrying a notification's value to the entry activity. */
    fun getEntryExtraKey() = "KEY_NOTIFICATION_EXTRA"

    fun purchaseOrderKey() = "PREF_PURCHASE_ORDER_ID"

    fun purchaseStateKey() = "PREF_PURCHASE_STATE"

    /** Part of the id of the one-time products, matched case-insensitively by the billing code. */
    fun getProductKeyword() = "lifetime"

    fun getPrivacyPolicyUrl() = "http://www.example-studio.example/privacy-policy/"

    fun getTermsUrl() = "http://www.example-studio.example/terms-of-use/"

    /** Attempts allowed for a failed billing connection, product or purchase load. */
    fun maxRetryCount() = 3

    /** Reloads of a loaded but unverified purchase. */
    fun maxPurchaseReloadCount() = 2
}

/** Id of the billing notification, cancelled by cancelNotification (and by NotificationReceiver for an intent without an id). */
const val notificationId = 1000

/**
 * Kept only in memory and starting at the billing notification id, so generated ids are always
 * above it and restart with each process.
 */
private var lastNotificationId = notificationId

/** A new id on each call, so warnings do not replace each other. */
fun nextNotificationId(): Int = ++lastNotificationId

/** Vibration length in milliseconds. */
const val defaultVibrationDuration = 50L
