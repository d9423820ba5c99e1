package com.teldaro.internal.network.delayed

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.teldaro.core.extensions.time.isExpired
import com.teldaro.core.extensions.time.toMillis
import com.teldaro.internal.network.NetworkResult

internal abstract class AbstractWorker(appContext: Context, workerParams: WorkerParameters, inputDataKey: String):
        CoroutineWorker(appContext, workerParams) {

    private val workerParameters = workerParams

    private val inputDataKey = inputDataKey
    private var maxAge: Long = toMillis(1)

    /**
     * A request counts as expired once its recorded timestamp is older than maxAge.
     */
    private fun isExpired(requestMetadata: RequestMetadata): Boolean {
        return isExpired(requestMetadata.timestamp, maxAge)
    }

    // HTTP errors fail the work, I/O errors are retried
    private fun<A> toResult(apiResponse: NetworkResult<A>): ListenableWorker.Result {
        // Empty is mapped to success, so a call that returns no body is not retried.
        return when(apiResponse) {
            is NetworkResult.Success<A> -> ListenableWorker.Result.success()
            is NetworkResult.HttpError -> ListenableWorker.Result.failure()
            is NetworkResult.IOError -> ListenableWorker.Result.retry()
            is NetworkResult.Empty -> ListenableWorker.Result.success()
        }
    }
}
