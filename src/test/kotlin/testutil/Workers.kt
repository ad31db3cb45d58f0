package testutil

import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.koin.androidx.workmanager.factory.KoinWorkerFactory
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The worker WorkManager would create for [type] through the app's Koin worker factory (Robolectric's runs none). */
fun koinWorker(context: Context, type: Class<out ListenableWorker>): ListenableWorker {
    val factory = KoinWorkerFactory()
    // Synchronous executors run the work on the calling thread. Any progress or foreground update
    // fails the test.
    val params = WorkerParameters(
        UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
        SynchronousExecutor(), WorkManagerTaskExecutor(SynchronousExecutor()), factory,
        { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") }
    )
    // A null from the factory fails here.
    return factory.createWorker(context, type.name, params)!!
}

/** Runs this worker to its result while the main looper runs, as on a device (work may wait for the main thread). */
fun ListenableWorker.runWork(): ListenableWorker.Result {
    val result = startWork()
    // At most 50 rounds, about 20 s of real time. get then throws if the result is still not done
    // after one more second.
    repeat(50) { if (!result.isDone) idleMain() }
    return result.get(1, TimeUnit.SECONDS)
}
