package testutil

import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.koin.androidx.workmanager.factory.KoinWorkerFactory
import java.util.UUID

/** The worker WorkManager would create for [type] through the app's Koin worker factory (Robolectric's runs none). */
fun koinWorker(context: Context, type: Class<out ListenableWorker>): ListenableWorker {
    val factory = KoinWorkerFactory()
    val params = WorkerParameters(
        UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
        SynchronousExecutor(), WorkManagerTaskExecutor(SynchronousExecutor()), factory,
        { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") }
    )
    return factory.createWorker(context, type.name, params)!!
}
