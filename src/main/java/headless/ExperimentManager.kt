/*
 * ExperimentRegistry sets its active experiment only when it has an analytics callback, and then
 * reports the experiment to it. Without a callback it throws AnalyticsMissingException and keeps
 * the previous experiment.
 */
package headless

import experiment.AnalyticsMissingException
import experiment.ExperimentInfo

/**
 * Keeps the active experiment and reports it to [analytics].
 */
class ExperimentRegistry(private val analytics: ((ExperimentInfo) -> Unit)?) {
    var activeExperiment: ExperimentInfo? = null
        private set

    fun setActiveExperiment(info: ExperimentInfo) {
        val report = analytics ?: throw AnalyticsMissingException("No analytics to report the experiment to")
        activeExperiment = info
        report(info)
    }
}

/**
 * Sets experiments active through its [registry].
 */
class ExperimentManager(val registry: ExperimentRegistry)
