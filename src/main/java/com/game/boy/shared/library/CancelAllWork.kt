package com.game.boy.shared.library

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Enqueued by WorkScheduler beside each library indexing request under one unique name with
 * REPLACE, so a new request replaces the pending one. It has no work of its own.
 */
class CancelAllWork(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    /**
     * Returns success at once, so it never fails or retries.
     */
    override fun doWork(): Result = Result.success()
}
