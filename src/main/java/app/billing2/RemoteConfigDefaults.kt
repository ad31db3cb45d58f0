/*
 * Holds two JSON config strings: a filled default and an empty object.
 */
package app.billing2

/**
 * Popup and update flags are off, and both versions are 1.
 */
val RemoteConfigDefaults: String =
    "{ \"isShowPopup\": false, \"isForceUpdate\": false, \"isRequire\": false, \"endVersion\": 1, \"type\": \"to\", \"version\": 1, \"url\": \"https://play.google.com/\" }"

val RemoteConfigEmptyDefaults: String = "{}"
