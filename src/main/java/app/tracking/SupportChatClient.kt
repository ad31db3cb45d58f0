/*
 * Wraps the Freshchat chat SDK for in-app support. The SDK instance is configured and initialized
 * when the client is built, turning on camera capture, gallery selection and response
 * expectations. Tagged messages and conversation screens go through static SDK calls using the
 * stored context. setUserName edits the SDK's user record.
 */
package app.tracking

import android.content.Context
import com.freshchat.consumer.sdk.ConversationOptions
import com.freshchat.consumer.sdk.Freshchat
import com.freshchat.consumer.sdk.FreshchatConfig
import com.freshchat.consumer.sdk.FreshchatMessage

class SupportChatClient(applicationContext: Context, appId: String, apiKey: String, domain: String) {
    val context = applicationContext
    val appId = appId
    val apiKey = apiKey
    val domain = domain

    /**
     * Runs during construction, so the SDK is initialized before any other method of this class
     * can be called.
     */
    val freshchat: Freshchat = Freshchat.getInstance(applicationContext).apply {
        val freshChatConfig = FreshchatConfig(appId, apiKey).apply {
            this.domain = domain
            isCameraCaptureEnabled = true
            isGallerySelectionEnabled = true
            isResponseExpectationEnabled = true
        }
        this.init(freshChatConfig)
    }

    fun sendTaggedMessage(topicTag: String, message: String) {
        // The tag lets showConversations filter on the same value later.
        val chatMessage = FreshchatMessage().setTag(topicTag).setMessage(message)
        Freshchat.sendMessage(context, chatMessage)
    }

    fun showConversations(topicTitle: String, filterTag: List<String>) {
        // Only conversations carrying one of filterTag's tags are shown, under topicTitle.
        val conversationOptions = ConversationOptions().filterByTags(filterTag, topicTitle)
        Freshchat.showConversations(context, conversationOptions)
    }

    fun setUserName(firstName: String, lastName: String) {
        freshchat.user.apply {
            this.firstName = firstName
            this.lastName = lastName
            // The edited user is assigned back through the setter so the SDK receives the new
            // names.
            freshchat.user = this
        }
    }
}
