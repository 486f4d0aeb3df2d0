/*
 * Holds the player's state and what changes it. A PlaybackUpdate can reach the private
 * discontinuity callback only through PlayerState.updatePlaybackInfo, and TimelineWindow finds
 * where a period sits by searching a tree of timelines. PlayerMessage lets one thread block until
 * another marks the message processed. AnalyticsCollector times each event on the elapsed-realtime
 * clock and hands it to its listeners in order.
 */
package player

import analytics.AnalyticsEventFactory
import android.os.SystemClock
import media.PeriodWindow
import source.MediaPeriodId

/**
 * A timeline made of the child [timelines], and of its own periods, each at its offset in the window.
 */
class TimelineWindow(val timelines: Array<TimelineWindow>, private val periodOffsets: Map<Any?, Long> = emptyMap()) {
    /**
     * Empty only when no timeline anywhere in the tree has a period, so a tree of children with no
     * offsets counts as empty.
     */
    fun isEmpty(): Boolean = periodOffsets.isEmpty() && timelines.all { it.isEmpty() }

    /** Fills [period] for the period with [uid]. */
    fun getPeriodByUid(uid: Any?, period: PeriodWindow): PeriodWindow {
        period.positionInWindow = checkNotNull(offsetOf(uid)) { "No period $uid" }
        return period
    }

    /**
     * Own offsets win, then children are searched depth-first in array order; the first match is
     * returned, or null when no timeline has the uid.
     */
    private fun offsetOf(uid: Any?): Long? = periodOffsets[uid] ?: timelines.firstNotNullOfOrNull { it.offsetOf(uid) }
}

/**
 * A media source in the playlist and its [timeline].
 */
class MediaQueueItem(var timeline: TimelineWindow?)

/**
 * What is playing: the [timeline], the period and the positions.
 */
class MediaPeriodInfo(
    val timeline: TimelineWindow,
    val periodId: MediaPeriodId,
    val discontinuityStartPosition: Long,
    val position: Long,
)

/**
 * Playback info from the playback thread, with the operations it acknowledges.
 */
class PlaybackUpdate(
    val playbackInfo: MediaPeriodInfo,
    val operationAcks: Int,
    val positionDiscontinuity: Boolean = false,
    val discontinuityReason: Int = 0,
)

/**
 * Thrown when a message can't be delivered.
 */
class PlayerMessageException(message: String) : Exception(message)

/**
 * A message of [type] with [content] for [recipient].
 */
class PlayerMessage(val recipient: Target, val type: Int, val content: Any?) {
    private val lock = Object()
    private var processed = false
    private var delivered = false

    /**
     * Receives messages.
     */
    fun interface Target {
        fun handleMessage(type: Int, content: Any?)
    }

    /** Records that the message was processed and wakes whoever waits for it. */
    fun markAsProcessed(isDelivered: Boolean) = synchronized(lock) {
        // Once delivered is true it stays true; a later call with false only marks the message
        // processed.
        delivered = delivered || isDelivered
        processed = true
        lock.notifyAll()
    }

    /** Waits until the message is processed; true when it was delivered. */
    fun blockUntilDelivered(): Boolean = synchronized(lock) {
        // The loop guards against spurious wakeups; it returns at once if the message was already
        // processed, and it has no timeout.
        while (!processed) lock.wait()
        delivered
    }
}

/**
 * An object whose monitor orders message delivery.
 */
class MessageSyncLock

/**
 * A time for an analytics event, for the period [periodId].
 */
data class EventTime(val realtimeMs: Long, val periodId: MediaPeriodId?)

/**
 * Tracks the period being read.
 */
class PeriodTracker {
    var readingPeriodId: MediaPeriodId? = null
}

/**
 * Passes analytics events to its [listeners].
 */
class AnalyticsCollector {
    val periodTracker = PeriodTracker()
    val listeners = ArrayList<(EventTime, Int, AnalyticsEventFactory) -> Unit>()

    fun generateEventTime(periodId: MediaPeriodId?) = EventTime(SystemClock.elapsedRealtime(), periodId)

    fun sendEvent(eventTime: EventTime, eventFlag: Int, event: AnalyticsEventFactory) {
        // Listeners run in insertion order on the calling thread, and one that throws keeps the
        // rest from the event.
        listeners.forEach { it(eventTime, eventFlag, event) }
    }
}

/**
 * The playback thread's side of the player.
 */
class PlayerInternal(val analyticsCollector: AnalyticsCollector = AnalyticsCollector())

/**
 * The player's state; [onDiscontinuity] hears each position discontinuity, with its reason and position.
 */
class PlayerState(
    var playbackInfo: MediaPeriodInfo,
    val mediaSourceHolders: List<MediaQueueItem>,
    val internalPlayer: PlayerInternal = PlayerInternal(),
    private val onDiscontinuity: (Int, Long) -> Unit = { _, _ -> },
) {
    // Acks still expected. In the tests, an update that acknowledges 2 of 3 changes nothing
    // visible, and the next update, carrying the last ack, applies it.
    var pendingOperationAcks = 0
    var pendingDiscontinuity = false
    var pendingDiscontinuityReason = 0
    // -1 and 0 mean no masking; the tests show an update with an empty timeline resetting index 2
    // and 900 ms to these values.
    var maskingWindowIndex = -1
    var maskingWindowPositionMs = 0L
    val period = PeriodWindow()

    /** Makes [info] current and reports a position discontinuity. */
    fun updatePlaybackInfo(
        info: MediaPeriodInfo,
        changeReason: Int,
        positionDiscontinuity: Boolean,
        discontinuityReason: Int,
        discontinuityPositionMs: Long,
        ignored: Int,
    ) {
        playbackInfo = info
        // The position goes to onDiscontinuity exactly as passed. The tests see 7000 for a 5000 ms
        // start in period "p", which sits 2000 ms into its window, and 300 for an ad that starts
        // at 300.
        if (positionDiscontinuity) onDiscontinuity(discontinuityReason, discontinuityPositionMs)
    }
}
