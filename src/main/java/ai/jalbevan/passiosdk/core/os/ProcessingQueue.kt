/*
 * Runs a dedicated thread with its own Android Looper and lets other threads hand it runnables
 * through a Handler created on that thread. The posting methods block on a startup latch until
 * run() has built the looper and handler, so start() must be called first or they wait forever.
 * Shutdown is two steps: postShutdownJob marks the queue as exiting and queues a quit, and
 * waitForShutdown blocks on a second latch that run() releases once the loop returns.
 */
package ai.jalbevan.passiosdk.core.os

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class ProcessingQueue(threadName: String): Thread() {
    init {
        name = threadName
    }

    private val queueFinished = AtomicBoolean(false)
    private val queueExiting = AtomicBoolean(false)
    private val startupLatch = CountDownLatch(1);
    private val shutdownLatch = CountDownLatch(1);
    private lateinit var looper: Looper;
    private lateinit var handler: Handler;

    override fun run() {
        try {
            Looper.prepare()
            looper = Looper.myLooper()!!
            handler = Handler(looper)
            // Released only after looper and handler are assigned, so callers that waited in
            // waitForStartup see both set.
            startupLatch.countDown()
            Looper.loop()
            // Reached only after the looper quits; the flag lets later waitForShutdown calls
            // return at once.
            queueFinished.set(true)
            shutdownLatch.countDown()
        } catch (t: Throwable) {
            // Exceptions thrown by posted jobs escape Looper.loop and land here; rethrowing on the
            // main thread makes the failure surface there rather than just ending this thread.
            Handler(Looper.getMainLooper()).post {
                throw RuntimeException("Processing queue " + name + " halted due to an error: " + t, t);
            }
        }
    }

    /**
     * Blocks without limit until run() counts down the startup latch; an interrupt is only logged
     * and the caller continues.
     */
    private fun waitForStartup() {
        try {
            startupLatch.await()
        } catch (e: InterruptedException) {
            Log.d(TAG, "Interrupted while waiting for process to start")
        }
    }

    fun postJob(runnable: Runnable) {
        waitForStartup()
        if (!queueExiting.get())
            handler.post(runnable)
        else
            Log.w(TAG, "Processing queue is exiting, unable to post job to it")
    }

    fun postJobDelay(runnable: Runnable, delay: Long) {
        waitForStartup()
        if (!queueExiting.get())
            // Delay is in milliseconds, counted from this call.
            handler.postDelayed(runnable, delay)
        else
            Log.w(TAG, "Processing queue is exiting, unable to post job to it")
    }

    fun postShutdownJob() {
        // Only the first call queues the quit. Like postJob, this waits for startup first.
        // quitSafely runs messages already due and drops delayed ones.
        waitForStartup()
        if(!queueExiting.getAndSet(true)) {
            handler.post {
                looper.quitSafely()
            }
        }
    }

    /**
     * maxWaitTime is in milliseconds; zero or negative waits with no limit, while 500 waits at
     * most 500 ms and then logs an error. This only waits and does not start shutdown itself.
     */
    fun waitForShutdown(maxWaitTime: Long) {
        if (queueFinished.get()) {
            Log.d(TAG, "Processing queue " +  name + " is already terminated.");
            return
        }
        try {
            val waitStatus = if (maxWaitTime > 0) {
                Log.d(TAG, "Waiting max $maxWaitTime miliseconds for processing queue $name to shutdown...");
                shutdownLatch.await(maxWaitTime, TimeUnit.MILLISECONDS)
            }
            else {
                Log.d(TAG, "Waiting for processing queue $name to shutdown...");
                shutdownLatch.await()
                true
            }
            if (!waitStatus) {
                Log.e(TAG, "Processing queue $name still not exited (after $maxWaitTime miliseconds wait). Giving up...")
            } else {
                Log.d(TAG, "Processing queue $name is now terminated...")
            }
        } catch (e: InterruptedException) {
            Log.e(TAG, "Interrupted while waiting for processing queue $name to shutdown: $e")
        }
    }
}

private const val TAG = "ProcessingQueue"
