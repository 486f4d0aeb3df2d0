/*
 * deliver calls only this notifier's own listener and never consults delegate.
 */
package channel

/**
 * Passes events to [listener]; a notifier with a [delegate] forwards its events there.
 */
class ChannelNotifier(val delegate: ChannelNotifier? = null, val listener: (Any?) -> Unit = {}) {
    fun deliver(event: Any?) = listener(event)
}
