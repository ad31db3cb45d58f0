/*
 * Background work whose doWork reports success at once without doing anything.
 */
package com.game.boy.mobile.shared

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class GameWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        return Result.success()
    }

    companion object
}
