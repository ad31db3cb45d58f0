// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): thrown when a saved
// state cannot be loaded into the running core.
package com.swordfish.lemuroid.lib.saves

class IncompatibleStateException : Exception()
