/*
 * Handles the in-process broadcasts registered in App.initFreshchat. For a Freshchat event
 * broadcast whose extras decode to a message-sent event, it calls
 * FreshchatCallbacks.onMessageSent. Other actions, missing extras and every other event type are
 * ignored.
 */
package com.game.boy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.freshchat.consumer.sdk.Event
import com.freshchat.consumer.sdk.Freshchat
import chat.FreshchatCallbacks
import timber.log.Timber

class FreshchatEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let {
            if (it.action == "com.freshchat.consumer.sdk.FreshchatEvents") {
                // A null intent or bundle, or a bundle that Freshchat cannot decode into an event,
                // ends handling without effect.
                it.extras?.let { bundle ->
                    Freshchat.getEventFromBundle(bundle)?.let {
                        if (it.eventName == Event.EventName.FCEventMessageSent) {
                            Timber.tag("FreshChat: Message sent")
                            FreshchatCallbacks.onMessageSent.invoke()
                        }
                    }
                }
            }
        }
    }
}
