/*
 * Enqueues library indexing and two core updates through WorkScheduler, then cancels both kinds.
 * It then reads the unique work under each tag name and expects at least one CANCELLED state among
 * each name's work.
 */
package work.scheduling

import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.stopApp

@RunWith(RobolectricTestRunner::class)
class WorkSchedulerTest {

    @After
    fun tearDown() = stopApp()

    @Test
    fun cancellingQueuedIndexingAndCoreUpdatesCancelsThem() {
        val app = RuntimeEnvironment.getApplication()
        WorkScheduler.enqueueLibraryIndex(app)
        // a second core update waits behind the first
        repeat(2) { WorkScheduler.enqueueCoreUpdate(app) }
        WorkScheduler.cancelLibraryIndex(app)
        WorkScheduler.cancelCoreUpdate(app)
        for (name in listOf(WorkScheduler.libraryIndexTag, WorkScheduler.coreUpdateTag)) {
            // The tags serve as unique work names here; get() blocks until WorkManager answers.
            val states = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().map { it.state }
            // The failure message includes the name and its states.
            assertTrue("$name: $states", WorkInfo.State.CANCELLED in states)
        }
    }
}
