/*
 * Callback that makes the activity's click-guide view visible through its view binding.
 */
package com.game.boy.mobile.feature.main

import app.utils.setVisible as show

internal class ClickGuideHider(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.viewbinding.viewClickGuide.show()
    }
}
