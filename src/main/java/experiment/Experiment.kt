package experiment

import java.util.Date

/**
 * An experiment as the registry keeps it.
 */
data class ExperimentInfo(
    val experimentId: String,
    val variantId: String,
    val triggerEvent: String,
    val startTime: Date,
    val triggerTimeoutMillis: Long,
    val timeToLiveMillis: Long,
)

/**
 * Thrown when there is no analytics to report an experiment to.
 */
class AnalyticsMissingException(message: String) : Exception(message)
