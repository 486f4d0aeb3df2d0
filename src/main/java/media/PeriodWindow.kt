/*
 * A mutable holder that getPeriodByUid fills in place and returns.
 */
package media

/**
 * A period, placed at [positionInWindow] milliseconds in its window.
 */
class PeriodWindow {
    var positionInWindow = 0L
}
