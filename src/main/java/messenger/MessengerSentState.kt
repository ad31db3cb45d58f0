package messenger

import chat.FreshchatCallbacks

/**
 * The support chat's message-sent hook, and whether the follow-up support message has been sent
 * in this process.
 */
object MessengerSentState {
    private var handled = false

    /** onSent runs each time the user sends a chat message. */
    fun observe(onSent: () -> Unit) {
        FreshchatCallbacks.onMessageSent = onSent
    }

    fun isHandled(): Boolean = handled

    fun setHandled(value: Boolean) {
        handled = value
    }
}
