/*
 * Takes a permit, blocking while none is free, then runs the command as DispatchTask kind 11,
 * which returns the permit afterwards, even when the command throws.
 */
package executor

import app.dispatch.DispatchTask
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore

/**
 * Runs commands on [executor], at most [permits] at a time.
 */
class ThrottledExecutor(private val executor: Executor, permits: Int) : Executor {
    val semaphore = Semaphore(permits)

    override fun execute(command: Runnable) {
        semaphore.acquire()
        executor.execute(DispatchTask(11, this, command))
    }
}
