/*
 * Receives one value, which may be null; a lambda can implement it.
 */
package callback

/**
 * Receives a result, handed in by the library's caller.
 */
fun interface ResultCallback {
    fun onResult(value: Any?)
}
