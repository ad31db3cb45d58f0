/*
 * Two verification ways as constants: by token or by API.
 */
package app.billing2

enum class VerifyMethod {
    VERIFY_BY_TOKEN,
    VERIFY_BY_API;
}
