/*
 * Pairs a Fragment that may be null with a factory that builds one.
 */
package app.billing.ui

import androidx.fragment.app.Fragment

class FragmentHolder(
    var fragment: Fragment?,
    val creator: () -> Fragment
)
