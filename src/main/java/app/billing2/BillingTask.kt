/*
 * Names seven billing task kinds as plain constants with no data attached.
 */
package app.billing2

enum class BillingTask {
    VERIFY,
    VERIFY_FAIL,
    PRODUCT,
    PURCHASE,
    TRIAL,
    ALARM,
    CONNECT;
}
