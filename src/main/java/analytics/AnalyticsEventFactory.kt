package analytics

/**
 * Makes the analytics event with [code].
 */
class AnalyticsEventFactory(val code: Int)
