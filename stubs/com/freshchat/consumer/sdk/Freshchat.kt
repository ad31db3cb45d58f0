// Stand-in for the Freshchat support-chat SDK (freshchat-android is not served): the support-chat service is
// not rebuilt; the calls the app makes are accepted and kept, no chat is shown, and the FAQ opens a plain
// screen of its own (FaqActivity) showing what it was asked.
package com.freshchat.consumer.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

class Freshchat private constructor() {

    var config: FreshchatConfig? = null
        private set

    var user = FreshchatUser()

    var userProperties: Map<String, String> = emptyMap()
        private set

    fun init(config: FreshchatConfig) {
        this.config = config
    }

    fun setUserProperties(properties: Map<String, String>) {
        userProperties = properties
    }

    companion object {
        /** Extra of the SDK's event broadcast that names the [Event.EventName]. */
        const val EVENT_NAME_EXTRA = "event_name"

        private val instance by lazy { Freshchat() }

        /** Messages sent through [sendMessage], oldest first. */
        val sentMessages = ArrayList<FreshchatMessage>()

        @JvmStatic
        fun getInstance(context: Context): Freshchat = instance

        @JvmStatic
        fun getEventFromBundle(bundle: Bundle): Event? =
            bundle.getString(EVENT_NAME_EXTRA)
                ?.let { name -> Event.EventName.values().firstOrNull { it.name == name } }
                ?.let { Event(it) }

        @JvmStatic
        fun sendMessage(context: Context, message: FreshchatMessage) {
            // Only recorded in this stub; the Freshchat SDK sends the message to the support chat.
            sentMessages.add(message)
        }

        /**
         * Empty in this stub; the Freshchat SDK opens its conversations screen.
         */
        @JvmStatic
        fun showConversations(context: Context, options: ConversationOptions) {}

        /** Opens [FaqActivity] with the FAQ tags, the contact-us tags and the user properties set. */
        @JvmStatic
        fun showFAQs(context: Context, options: FaqOptions) {
            val lines = listOf("FAQ", "Tags: " + options.tags.joinToString(), "Contact us: " + options.contactUsTags.joinToString()) +
                instance.userProperties.map { (key, value) -> "$key: $value" }
            context.startActivity(Intent(context, FaqActivity::class.java).putExtra(Intent.EXTRA_TEXT, lines.joinToString("\n")))
        }
    }
}

/** The stand-in's FAQ screen: the text it was opened with. */
class FaqActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = intent.getStringExtra(Intent.EXTRA_TEXT) })
    }
}

class FreshchatConfig(val appId: String, val appKey: String) {
    var domain: String? = null
    var isCameraCaptureEnabled = false
    var isGallerySelectionEnabled = false
    var isResponseExpectationEnabled = false
}

class FreshchatUser {
    var firstName: String? = null
    var lastName: String? = null
}

class FreshchatMessage {
    var tag: String? = null
        private set
    var message: String? = null
        private set

    fun setTag(tag: String): FreshchatMessage = apply { this.tag = tag }

    fun setMessage(message: String): FreshchatMessage = apply { this.message = message }
}

class Event(val eventName: EventName) {
    enum class EventName { FCEventMessageSent }
}

class ConversationOptions {
    var tags: Collection<String> = emptyList()
        private set
    var filteredViewTitle: String? = null
        private set

    fun filterByTags(tags: Collection<String>, title: String): ConversationOptions = apply {
        this.tags = tags
        filteredViewTitle = title
    }
}

class FaqOptions {
    enum class FilterType { ARTICLE, CATEGORY }

    var tags: Collection<String> = emptyList()
        private set
    var contactUsTags: Collection<String> = emptyList()
        private set

    fun filterByTags(tags: Collection<String>, title: String, type: FilterType): FaqOptions = apply {
        this.tags = tags
    }

    fun filterContactUsByTags(tags: Collection<String>, title: String): FaqOptions = apply {
        contactUsTags = tags
    }
}
