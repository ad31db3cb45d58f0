package testutil

import androidx.work.impl.WorkManagerImpl
import org.koin.core.context.stopKoin

/**
 * Undoes what App.onCreate sets up process-wide (Koin and WorkManager, both started once per process), so the
 * next test's App can start again in the same JVM: the earlier WorkManager's work is cancelled and the instance
 * dropped, so the next App's WorkManager starts with its own queue. Call it from each test class's @After.
 */
fun stopApp() {
    // The work is cancelled while the old instance can still be reached, before it is dropped
    // below.
    WorkManagerImpl.getInstance()?.cancelAllWork()
    stopKoin()
    WorkManagerImpl.setDelegate(null)
    // The default instance sits in a private static field, cleared by reflection so the next
    // getInstance builds a new one.
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
}
