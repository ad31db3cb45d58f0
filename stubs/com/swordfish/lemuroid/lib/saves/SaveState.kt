// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): a serialized
// emulator state.
package com.swordfish.lemuroid.lib.saves

class SaveState(val state: ByteArray)
