/*
 * Runs one queued request as a WorkManager coroutine job. doWork reads the metadata and payload
 * that DelayedRequestScheduler stored in the input data, drops the request once its timestamp is
 * too old, and hands the rest to the subclass's send. Subclasses can wrap their Retrofit call in
 * call, which maps answers and exceptions to NetworkResult. toResult then turns that into a
 * WorkManager result.
 */
package com.teldaro.internal.network.delayed

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.teldaro.core.extensions.time.isExpired
import com.teldaro.core.extensions.time.toMillis
import com.teldaro.internal.network.ErrorResponse
import com.teldaro.internal.network.NetworkResult
import com.teldaro.internal.network.TeldaRoNetwork
import java.io.IOException
import retrofit2.HttpException
import retrofit2.Response

internal abstract class AbstractWorker(appContext: Context, workerParams: WorkerParameters, private val inputDataKey: String):
        CoroutineWorker(appContext, workerParams) {

    private var maxAge: Long = toMillis(1)

    private fun isExpired(requestMetadata: RequestMetadata): Boolean {
        return isExpired(requestMetadata.timestamp, maxAge)
    }

    /**
     * Sends the request queued under inputDataKey, unless it has expired: then it is dropped.
     */
    override suspend fun doWork(): ListenableWorker.Result {
        // The metadata entry must exist and decode to a non-null object, otherwise !! throws and
        // nothing is sent.
        val requestMetadata = decode<RequestMetadata>(inputData.getString(DelayedRequestScheduler.METADATA_KEY)!!)
        // Failure rather than retry, so an expired request is not run again.
        if (isExpired(requestMetadata)) return ListenableWorker.Result.failure()
        // Null when no argument was queued.
        val argument = inputData.getString(DelayedRequestScheduler.ARGUMENT_KEY)
        return toResult(send(inputData.getString(inputDataKey)!!, requestMetadata, argument))
    }

    /**
     * Sends [request] (JSON) with the values of [metadata]; [argument] as the scheduler queued it.
     */
    protected abstract suspend fun send(request: String, metadata: RequestMetadata, argument: String?): NetworkResult<Any?>

    /**
     * T::class.java erases generic arguments, so this suits plain classes; JSON null throws at !!.
     */
    protected inline fun <reified T> decode(json: String): T =
        TeldaRoNetwork.moshi.adapter(T::class.java).fromJson(json)!!

    /**
     * A 2xx answer gives Success, or Empty without a body; another status gives HttpError with the
     * backoffice's error body; a failed connection gives IOError.
     */
    protected suspend fun call(request: suspend () -> Any?): NetworkResult<Any?> = try {
        when (val answer = request()) {
            // A null result also lands here as Success(null), since null is not a Response.
            !is Response<*> -> NetworkResult.Success(answer)
            else -> if (answer.isSuccessful) {
                // A 204 with no body, for example, gives Empty.
                answer.body()?.let { NetworkResult.Success(it) } ?: NetworkResult.Empty
            } else {
                NetworkResult.HttpError(answer.code(), errorResponse(answer))
            }
        }
    } catch (exception: HttpException) {
        // Suspend Retrofit methods returning the body type throw this on non-2xx. Exceptions of
        // other types are not caught and leave call.
        NetworkResult.HttpError(exception.code(), errorResponse(exception.response()))
    } catch (exception: IOException) {
        NetworkResult.IOError(exception)
    }

    private fun errorResponse(response: Response<*>?): ErrorResponse? = try {
        // Null without a response or error body. A read failure also gives null, so the HTTP
        // status is still reported.
        response?.errorBody()?.string()?.let { TeldaRoNetwork.moshi.adapter(ErrorResponse::class.java).fromJson(it) }
    } catch (exception: IOException) {
        null
    }

    // HTTP errors fail the work, I/O errors are retried
    private fun<A> toResult(apiResponse: NetworkResult<A>): ListenableWorker.Result {
        return when(apiResponse) {
            is NetworkResult.Success<A> -> ListenableWorker.Result.success()
            is NetworkResult.HttpError -> ListenableWorker.Result.failure()
            is NetworkResult.IOError -> ListenableWorker.Result.retry()
            is NetworkResult.Empty -> ListenableWorker.Result.success()
        }
    }
}
