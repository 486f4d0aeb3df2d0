// Stand-in for the Flutter Firebase Auth plugin, which no registry serves.
package io.flutter.plugins.firebase.auth

/**
 * Stand-in for the auth plugin; [i] holds its listeners, each by the action that removes it.
 */
class d {
    /** Removes the plugin's listeners. */
    fun g() = i.values.forEach { it.run() }

    companion object {
        @JvmField
        val i = HashMap<String, Runnable>()
    }
}

/**
 * Stand-in for a plugin call's result, which the Flutter host hands in.
 */
interface t_2 {
    /** The call succeeded with [value]. */
    fun e(value: Any?)

    /** The call failed with [error]. */
    fun a(error: Throwable)
}
