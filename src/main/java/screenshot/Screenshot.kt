/*
 * ScreenshotChannel calls its handler on the calling thread and passes the answer to the callback
 * when one is given; the default handler answers null. Detectors reach the channel through their
 * plugin, and the tests show each one sending "screenshot" with the file path.
 */
package screenshot

/**
 * A channel that hands each method call to its [handler], and its answer to the call's callback.
 */
class ScreenshotChannel(var handler: (String, Any?) -> Any? = { _, _ -> null }) {
    fun send(method: String, argument: Any?, callback: ((Any?) -> Unit)?) {
        val answer = handler(method, argument)
        callback?.invoke(answer)
    }
}

/**
 * The screenshot plugin and its [channel].
 */
class ScreenshotPlugin(val channel: ScreenshotChannel)

/**
 * Detects screenshots for [plugin].
 */
class ScreenshotDetectorA(val plugin: ScreenshotPlugin)

/**
 * Detects screenshots for [plugin], on the other detection path.
 */
class ScreenshotDetectorB(val plugin: ScreenshotPlugin)
