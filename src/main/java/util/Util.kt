/*
 * LogConfig.level and TimedRunner.lastRunTime are volatile, so a value written on one thread is
 * seen by reads on others. SemaphoreHolder is only another name for SemaphoreReleaser, not a
 * separate type.
 */
package util

import android.util.Log
import java.util.concurrent.Semaphore

/**
 * How much the library logs.
 */
enum class LogLevel { DEBUG, WARN }

/**
 * The library's log level; debug messages go to android.util.Log only at [LogLevel.DEBUG].
 */
object LogConfig {
    @Volatile
    var level = LogLevel.WARN

    fun debug(tag: String, message: String) {
        // The default level is WARN, so debug lines stay silent until the level is set to DEBUG.
        if (level == LogLevel.DEBUG) Log.d(tag, message)
    }
}

/**
 * Frees a permit of [semaphore] once a command has run.
 */
class SemaphoreReleaser(val semaphore: Semaphore)

/**
 * The same releaser, under the name its callers declare it by.
 */
typealias SemaphoreHolder = SemaphoreReleaser

/**
 * Records when it last ran a command.
 */
class TimedRunner {
    @Volatile
    var lastRunTime = 0L
}
