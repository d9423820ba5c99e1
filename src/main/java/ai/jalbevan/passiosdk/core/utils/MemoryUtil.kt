/*
 * Gathers memory figures for the SDK log. printMemoryInfo puts ActivityManager's system figures
 * beside the heap room of getAvailableRuntimeMemory and logs them at info level.
 */
package ai.jalbevan.passiosdk.core.utils

import android.app.ActivityManager
import android.content.Context

object MemoryUtil {

    /**
     * Memory the runtime can still hand out: the maximum heap less what is in use, in bytes.
     */
    fun getAvailableRuntimeMemory(): Long {
        val runtime = Runtime.getRuntime()
        // Example: max 256 MB, total 100 MB and free 40 MB leave 256 - 60 = 196 MB.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
    }

    fun printMemoryInfo(context: Context) {
        val memoryInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
        JalbevanLog.i(
            MemoryUtil::class.java.simpleName,
            "Available system memory: ${memoryInfo.availMem}, low memory: ${memoryInfo.lowMemory}, " +
                "available runtime memory: ${getAvailableRuntimeMemory()}"
        )
    }
}
