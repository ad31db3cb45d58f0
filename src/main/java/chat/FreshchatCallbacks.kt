package chat

/**
 * Hooks for Freshchat events relayed by FreshchatEventReceiver. The support screen sets
 * [onMessageSent] to react when the user sends a chat message.
 */
object FreshchatCallbacks {
    /**
     * A single slot that starts as a no-op. Events before the screen sets it are dropped, and a
     * later assignment replaces the earlier one.
     */
    var onMessageSent: () -> Unit = {}
}
