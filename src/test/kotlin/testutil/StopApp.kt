package testutil

import androidx.work.impl.WorkManagerImpl
import org.koin.core.context.stopKoin

/**
 * Undoes what App.onCreate sets up process-wide (Koin and WorkManager, both started once per process), so the
 * next test's App can start again in the same JVM. Call it from each test class's @After.
 */
fun stopApp() {
    stopKoin()
    WorkManagerImpl.setDelegate(null)
}
