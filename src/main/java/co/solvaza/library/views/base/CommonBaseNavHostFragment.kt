/*
 * NavHostFragment that invokes an optional onReadyCallback once the base class has finished
 * onViewCreated.
 */
package co.solvaza.library.views.base

import android.os.Bundle
import android.view.View

open class CommonBaseNavHostFragment : androidx.navigation.fragment.NavHostFragment() {
    var onReadyCallback: (() -> Unit)? = null

    companion object {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onReadyCallback?.invoke()
    }
}
