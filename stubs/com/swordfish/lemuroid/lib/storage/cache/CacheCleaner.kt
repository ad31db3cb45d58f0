// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): the cache limit the
// settings offer by default.
package com.swordfish.lemuroid.lib.storage.cache

object CacheCleaner {

    /** The default maximum cache size, in bytes (512 MB). */
    fun getDefaultCacheLimit(): Long = 512L * 1024 * 1024
}
