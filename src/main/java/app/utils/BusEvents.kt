package app.utils

/**
 * A screen was shown. MainActivity keeps the value of the last one it receives.
 */
class ScreenEvent(val value: Int = 0) {
    companion object {
        /**
         * A shared event carrying the default value 0. A sender of any other value must build its
         * own ScreenEvent.
         */
        val instance = ScreenEvent()
    }
}

/**
 * Asks the download guide to switch to its download page.
 */
object DownloadPageEvent

/**
 * Asks MainActivity to show its guide overlay.
 */
object ShowGuideEvent

/**
 * Asks MainActivity to show an ad before going on.
 */
object ShowAdEvent

/**
 * A general MainActivity event.
 */
object MainEvent

/**
 * A store screen opened one of its links (privacy policy, terms, subscriptions).
 */
object OpenLinkEvent

/**
 * A store screen was left by its back or close button.
 */
object ExitStoreEvent
