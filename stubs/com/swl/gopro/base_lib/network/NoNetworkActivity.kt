// Stand-in for the maker's base library (com.swl.gopro.base_lib, not published): the screen shown while the
// device has no network connection.
package com.swl.gopro.base_lib.network

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

class NoNetworkActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = "No network connection"
            gravity = Gravity.CENTER
        })
    }

    companion object {
        /** Can be called with the application context, so the activity starts in a new task. */
        fun start(context: Context) {
            context.startActivity(
                Intent(context, NoNetworkActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
