// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): the plain base of its
// activities that do not use the AppCompat toolbar.
package com.swordfish.lemuroid.lib.android

import androidx.fragment.app.FragmentActivity

abstract class RetrogradeActivity : FragmentActivity()
