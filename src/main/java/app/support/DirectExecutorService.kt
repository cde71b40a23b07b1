/*
 * Runs each task synchronously on the caller's thread inside execute; shutdown only sets a
 * volatile flag, and isShutdown, isTerminated and awaitTermination all report that flag.
 */
package app.support

import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit

class DirectExecutorService constructor() : AbstractExecutorService() {

    @Volatile
    private var shutdownRequested = false

    /**
     * Ignores timeout and unit, and because it calls shutdown first it always returns true.
     */
    override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean {
        shutdown()
        return shutdownRequested
    }

    override fun execute(command: Runnable) {
        command.run()
    }

    override fun isShutdown(): Boolean {
        return shutdownRequested
    }

    override fun isTerminated(): Boolean {
        return shutdownRequested
    }

    override fun shutdown() {
        shutdownRequested = true
    }

    /**
     * Tasks are never queued, so there is nothing pending to hand back.
     */
    override fun shutdownNow(): List<Runnable> {
        shutdown()
        return emptyList()
    }
}
