/*
 * Passes e to result.a and returns whatever that returns.
 */
package reporting

import io.flutter.plugins.firebase.auth.t_2

/**
 * Reports a failed plugin call to its result.
 */
object ErrorReporter {
    fun reportError(result: t_2, e: Exception) = result.a(e)
}
