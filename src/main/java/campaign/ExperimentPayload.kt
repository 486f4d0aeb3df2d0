/*
 * Carries an experiment's ids, trigger event and millisecond times, readable only through
 * accessors. Kind 24 turns it into an ExperimentInfo, with startTimeMillis 1000 becoming
 * Date(1000).
 */
package campaign

/**
 * An experiment that a campaign takes part in.
 */
class ExperimentPayload(
    private val experimentId: String,
    private val variantId: String,
    private val triggerEvent: String,
    private val startTimeMillis: Long,
    private val triggerTimeoutMillis: Long,
    private val timeToLiveMillis: Long,
) {
    fun experimentId() = experimentId
    fun variantId() = variantId
    fun triggerEvent() = triggerEvent
    fun startTimeMillis() = startTimeMillis
    fun triggerTimeoutMillis() = triggerTimeoutMillis
    fun timeToLiveMillis() = timeToLiveMillis
}
