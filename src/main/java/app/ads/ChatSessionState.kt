/*
 * Process-wide mutable state: a string-to-string cache and an on/off flag.
 */
package app.ads

object ChatSessionState {
    var cache = HashMap<String, String>()
    var enabled = false
}
