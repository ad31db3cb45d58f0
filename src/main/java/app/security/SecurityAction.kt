/*
 * Maps string codes to security actions; "popup" resolves to CHECK_EVENT_POPUP.
 */
package app.security

import com.google.errorprone.annotations.Keep

@Keep
enum class SecurityAction(val code: String) {
    CHECK_EVENT_CRASH("crash"),
    CHECK_EVENT_POPUP("popup"),
    CHECK_EVENT_POPUP_SECURITY("popup_security"),
    NO_ACTION("no_action");

    companion object {
        // Unknown codes fall back to NO_ACTION
        fun fromCode(code: String) : SecurityAction {
            // Matching is exact and case-sensitive, so "Crash" yields NO_ACTION.
            return values().find { it.code == code } ?: NO_ACTION
        }
    }
}
