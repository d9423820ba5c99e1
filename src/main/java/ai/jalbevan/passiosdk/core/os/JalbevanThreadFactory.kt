package ai.jalbevan.passiosdk.core.os

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicLong

class JalbevanThreadFactory: ThreadFactory {
    val count = AtomicLong(0)
    override fun newThread(r: Runnable): Thread {
        // Atomic counter gives concurrent callers unique names: jalbevan-0, jalbevan-1, and so on.
        val t = Thread(r, "jalbevan-${count.getAndIncrement()}")
        t.priority = Thread.MAX_PRIORITY
        return t
    }
}
