// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): the base of its
// activities that use the AppCompat toolbar and delegate.
package com.swordfish.lemuroid.lib.android

import androidx.appcompat.app.AppCompatActivity

abstract class RetrogradeAppCompatActivity : AppCompatActivity()
