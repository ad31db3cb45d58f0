/*
 * Shows a dialog that passes every key press it receives to an InputBindingUpdater built from the
 * stored settings and the launching intent, with the updater also supplying the dialog's title and
 * message. The activity closes when a handled key is released or when the dialog is dismissed.
 */
package com.game.boy.mobile.feature.input

import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import bindings.InputBindingUpdater
import controller.SettingsStore
import com.swordfish.lemuroid.lib.android.RetrogradeActivity
import org.koin.android.ext.android.inject

class GamePadBindingActivity : RetrogradeActivity() {
    private val settings by inject<SettingsStore>()
    private lateinit var inputBindingUpdater: InputBindingUpdater

    /**
     * Returns the updater's result so the dialog consumes handled keys. Finishing only on
     * ACTION_UP keeps the activity open through the key-down and closes it on release.
     */
    private fun handleBindingEvent(event: KeyEvent): Boolean {
        val done = inputBindingUpdater.handleKey(event)
        if (done && event.action == KeyEvent.ACTION_UP) {
            finish()
        }
        return done
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inputBindingUpdater = InputBindingUpdater(settings, intent)
        // The dialog is built only on first creation, so a restored activity does not get a second
        // one.
        if (savedInstanceState == null) {
            AlertDialog.Builder(this)
                .setTitle(inputBindingUpdater.title(applicationContext))
                .setMessage(inputBindingUpdater.message(applicationContext))
                .setOnKeyListener { _, _, keyEvent ->
                    this.handleBindingEvent(keyEvent)
                }
                .setOnDismissListener {
                    finish()
                }
                .show()
        }
    }
}
