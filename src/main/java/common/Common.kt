/*
 * BufferState decodes its bytes as UTF-8 on every value() call. ExoLog.checkState throws an
 * IllegalStateException without a message when given false, and ExoUtil reads the SDK level once,
 * on first use.
 */
package common

import android.os.Build
import android.util.Log

/**
 * A buffer of bytes whose value is their text.
 */
class BufferState(private val bytes: ByteArray) {
    fun value() = String(bytes, Charsets.UTF_8)
}

/**
 * Checks and logging for the player.
 */
object ExoLog {
    fun checkState(expression: Boolean) {
        if (!expression) throw IllegalStateException()
    }

    fun error(tag: String, message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }
}

/**
 * Facts about the device.
 */
object ExoUtil {
    val sdkInt = Build.VERSION.SDK_INT
}
