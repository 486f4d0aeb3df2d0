/*
 * Queues DispatchTask kinds 8, 10 and 23 on one single-thread executor, which runs them in
 * submission order. Kind 8 completes words with a word count, kind 10 runs the upper-case printer
 * through runner, and kind 23 hands the buffer's text to the callback. Waiting for termination
 * lets them finish before words.task.result is read.
 */
package app.dispatch

import callback.ResultCallback
import com.google.android.gms.tasks.TaskCompletionSource
import common.BufferState
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import util.TimedRunner

/**
 * Example caller: runs kinds 8, 10 and 23 on an executor for the text in [args] and prints what they computed.
 */
fun main(args: Array<String>) {
    // With no arguments, this text gives a word count of 2.
    val text = args.joinToString(" ").ifEmpty { "deferred work" }
    val executor = Executors.newSingleThreadExecutor()
    val words = TaskCompletionSource<Any?>()
    val runner = TimedRunner()
    executor.execute(DispatchTask(8, words, Callable { text.split(" ").size }))
    executor.execute(DispatchTask(10, runner, Runnable { println("Upper case: ${text.uppercase()}") }))
    executor.execute(DispatchTask(23, BufferState(text.toByteArray()), ResultCallback { println("Buffer value: $it") }))
    executor.shutdown()
    executor.awaitTermination(5, TimeUnit.SECONDS)
    println("Words: ${words.task.result}, last run at ${runner.lastRunTime} ms")
}
