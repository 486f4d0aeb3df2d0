/*
 * Runs one deferred action per instance, picked by the integer kind, after casting target and
 * payload to the types that branch expects. A kind paired with objects of the wrong types fails
 * with ClassCastException only when run() executes. Many branches report their outcome rather than
 * return it: some complete a TaskCompletionSource, and others call e(null) on a t_2 result or pass
 * the exception to ErrorReporter. The Firestore branches block the running thread with
 * Tasks.await. Branch 25 merges a PlaybackUpdate into PlayerState, and any kind outside 0 to 28
 * falls to the else branch.
 */
package app.dispatch

import analytics.AnalyticsEventFactory
import android.util.Log
import android.view.ViewGroup
import callback.ResultCallback
import campaign.ExperimentPayload
import channel.ChannelNotifier
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Q_2
import com.google.firebase.firestore.U_2
import com.google.firebase.firestore.local.S_2
import com.google.firebase.firestore.local.p_2
import com.google.protobuf.ByteString
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtcplugin.listener.AudioFrameListener
import common.BufferState
import common.ExoLog
import common.ExoUtil
import event.RemoteEvent
import executor.ThrottledExecutor
import experiment.AnalyticsMissingException
import experiment.ExperimentInfo
import headless.ExperimentManager
import inappmessaging.AppLogger
import io.flutter.plugins.firebase.auth.d
import io.flutter.plugins.firebase.auth.t_2
import io.flutter.plugins.firebase.firestore.h
import io.flutter.plugins.firebase.firestore.r_2
import java.io.File
import java.util.Arrays
import java.util.Date
import java.util.concurrent.Callable
import media.PeriodWindow
import playback.PlayerMessageHandler
import player.MediaQueueItem
import player.MessageSyncLock
import player.PlaybackUpdate
import player.PlayerInternal
import player.PlayerMessage
import player.PlayerMessageException
import player.PlayerState
import query.QueryListener
import query.QueryTarget
import receiver.ReceiverHolder
import reporting.ErrorReporter
import screenshot.ScreenshotDetectorA
import screenshot.ScreenshotDetectorB
import source.MediaPeriodId
import subscription.SubscriptionManager
import sync.ConnectionState
import sync.FirestoreSyncEngine
import sync.SyncEngineAction
import transition.TransitionHost
import util.LogConfig
import util.LogLevel
import util.SemaphoreHolder
import util.TimedRunner

/**
 * Runnable that performs one of several deferred actions, chosen by [kind], on [target] with [payload].
 */
class DispatchTask(
    val kind: Int,
    val target: Any?,
    val payload: Any?,
) : Runnable {
    /**
     * No branch checks its types in advance, so whoever builds the task must pair kind with
     * matching target and payload objects.
     */
    override fun run() {
        when (kind) {
            // Removes the payload receiver from the holder's context; Android throws
            // IllegalArgumentException for a receiver that is not registered, and nothing here
            // catches it.
            0 -> (target as ReceiverHolder).context.unregisterReceiver(payload as BroadcastReceiverImpl)
            1 -> {
                val handler = target as RemoteStoreNetworkHandler
                val reachability = payload as NetworkReachability
                val isConnected = reachability == NetworkReachability.REACHABLE
                val tracker = handler.onlineStateTracker
                // Returns early when reachability already agrees with the tracked state, meaning
                // REACHABLE while ONLINE or UNREACHABLE while OFFLINE; every other combination
                // falls through to the restart check.
                if (isConnected && tracker.state == ConnectionState.ONLINE ||
                    (reachability == NetworkReachability.UNREACHABLE && tracker.state == ConnectionState.OFFLINE)
                ) return
                // Restart the streams only while the network is enabled.
                if (handler.networkEnabled) {
                    LogConfig.debug("RemoteStore", "Restarting streams for network reachability change.")
                    // The flag is cleared and the streams are torn down before the state is reset
                    // to UNKNOWN and both backoffs are reset, and only then does enableNetwork()
                    // bring the network back.
                    handler.networkEnabled = false
                    handler.disableNetworkInternal()
                    tracker.updateState(ConnectionState.UNKNOWN)
                    handler.streamController.resetBackoff()
                    handler.watchStream.resetBackoff()
                    handler.enableNetwork()
                }
            }

            // The delegate is cast to ChannelNotifier as well, so a delegate of another type
            // throws ClassCastException before payload is delivered.
            2 -> ((target as ChannelNotifier).delegate as ChannelNotifier).deliver(payload)
            3 -> {
                val task = payload as TaskCompletionSource<Void?>
                val firestore = target as FirebaseFirestore
                try {
                    // Only FirebaseFirestoreException completes the task with an error; any other
                    // exception leaves run() and the task is never completed.
                    S_2.g0(firestore.b, firestore.c, firestore.d)
                    task.setResult(null)
                } catch (e: FirebaseFirestoreException) {
                    task.setException(e)
                }
            }

            // Kinds 4 to 7 forward the payload in a single call with no error handling, so any
            // exception propagates out of run().
            4 -> (target as Q_2).b.b.write(payload as U_2)
            5 -> (target as p_2).j.f(payload as RemoteEvent)
            6 -> (target as p_2).c.b(payload as ByteString)
            // Both casts are to nullable types, so a null target or payload is passed through as
            // null rather than failing the cast.
            7 -> AudioFrameListener.a(target as AudioFrameListener?, payload as TRTCCloudDef.TRTCAudioFrame?)
            8 -> {
                val task = target as TaskCompletionSource<Any?>
                // The callable's return value becomes the task result, and any Exception, checked
                // or not, completes the task exceptionally; an Error still propagates.
                val callable = payload as Callable<*>
                try {
                    task.setResult(callable.call())
                } catch (e: Exception) {
                    task.setException(e)
                }
            }

            9 -> {
                val command = target as Runnable
                val holder = payload as SemaphoreHolder
                try {
                    // The permit is released in finally, so it is returned even when command
                    // throws, and the exception then continues out of run().
                    command.run()
                } finally {
                    holder.semaphore.release()
                }
            }

            // The timestamp is written before the runnable starts, so it records the start time
            // and is updated even if the runnable throws.
            10 -> {
                (target as TimedRunner).lastRunTime = Date().time
                (payload as Runnable).run()
            }

            11 -> {
                val executor = target as ThrottledExecutor
                try {
                    (payload as Runnable).run()
                } finally {
                    // Same release-in-finally rule as kind 9, with the semaphore taken from the
                    // executor instead of a separate holder.
                    executor.semaphore.release()
                }
            }

            12 -> {
                val container = target as ViewGroup
                payload as TransitionHost
                container.endViewTransition(null)
            }

            13 -> {
                val task = payload as TaskCompletionSource<Void?>
                val plugin = target as d
                try {
                    // d.i is cleared only if g() returns normally, and the task succeeds only
                    // after both steps; a failure in either completes it exceptionally.
                    plugin.g()
                    d.i.clear()
                    task.setResult(null)
                } catch (e: Exception) {
                    task.setException(e)
                }
            }

            14 -> {
                val firestoreRequest = target as r_2
                val result = payload as t_2
                try {
                    // Tasks.await blocks until the task finishes and rethrows a failure as
                    // ExecutionException, which is caught and reported; on the Android main thread
                    // it throws IllegalStateException instead.
                    Tasks.await(h.a(firestoreRequest).a())
                    result.e(null)
                } catch (e: Exception) {
                    ErrorReporter.reportError(result, e)
                }
            }

            15 -> {
                val firestoreRequest = target as r_2
                val result = payload as t_2
                try {
                    val firestore = h.a(firestoreRequest)
                    val client = firestore.k
                    // ensureConfigured, the terminated check and the enqueue run under the
                    // client's lock, while the await happens after the lock is released so other
                    // callers are not held up; this branch differs from kind 18 only in passing
                    // action code 2 instead of 1.
                    val task = synchronized(client) {
                        client.ensureConfigured()
                        val engine = client.engine as FirestoreSyncEngine
                        engine.verifyNotTerminated()
                        engine.asyncQueue.enqueue(SyncEngineAction(engine, 2))
                    }
                    Tasks.await(task)
                    result.e(null)
                } catch (e: Exception) {
                    ErrorReporter.reportError(result, e)
                }
            }

            16 -> {
                val debug = target as Boolean?
                val result = payload as t_2
                try {
                    // A null debug value makes !! throw NullPointerException, which is caught and
                    // reported; true selects DEBUG and false selects WARN.
                    LogConfig.level = if (debug!!) LogLevel.DEBUG else LogLevel.WARN
                    result.e(null)
                } catch (e: Exception) {
                    ErrorReporter.reportError(result, e)
                }
            }

            17 -> {
                val plugin = target as h
                val task = payload as TaskCompletionSource<Void?>
                try {
                    // The outer lock on h.h is held across every await, and the inner synchronized
                    // on the same map re-enters it because JVM monitors are reentrant.
                    val instances = h.h
                    synchronized(instances) {
                        // Iterate over a copy of the keys, since entries are removed inside the loop.
                        for (firestore in ArrayList(instances.keys)) {
                            // Each instance is removed only after its j() task completes; if one
                            // fails, the loop stops with later instances still in the map, and the
                            // task fails without plugin.j() being called.
                            Tasks.await(firestore.j())
                            synchronized(h.h) {
                                if (h.h.get(firestore) != null) {
                                    h.h.remove(firestore)
                                }
                            }
                        }
                    }
                    // Runs only after the loop has handled every instance, and the task result is
                    // set only after this call.
                    plugin.j()
                    task.setResult(null)
                } catch (e: Exception) {
                    task.setException(e)
                }
            }

            18 -> {
                val firestoreRequest = target as r_2
                val result = payload as t_2
                try {
                    val firestore = h.a(firestoreRequest)
                    val client = firestore.k
                    val task = synchronized(client) {
                        client.ensureConfigured()
                        val engine = client.engine as FirestoreSyncEngine
                        engine.verifyNotTerminated()
                        engine.asyncQueue.enqueue(SyncEngineAction(engine, 1))
                    }
                    Tasks.await(task)
                    result.e(null)
                } catch (e: Exception) {
                    ErrorReporter.reportError(result, e)
                }
            }

            19 -> {
                val firestoreRequest = target as r_2
                val result = payload as t_2
                try {
                    // Same await-then-report shape as kind 14, waiting on the task returned by l()
                    // instead.
                    Tasks.await(h.a(firestoreRequest).l())
                    result.e(null)
                } catch (e: Exception) {
                    ErrorReporter.reportError(result, e)
                }
            }

            20 -> {
                val firestoreRequest = target as r_2
                val result = payload as t_2
                try {
                    val firestore = h.a(firestoreRequest)
                    // The entry is removed only after j() has completed, and result.e(null) runs
                    // only after both steps succeed.
                    Tasks.await(firestore.j())
                    synchronized(h.h) {
                        if (h.h.get(firestore) != null) {
                            h.h.remove(firestore)
                        }
                    }
                    result.e(null)
                } catch (e: Exception) {
                    ErrorReporter.reportError(result, e)
                }
            }

            21 -> {
                val listener = target as QueryListener
                val queryTarget = payload as QueryTarget
                // beforeAttach runs before the listener sees the new target, and onTargetChanged
                // runs after it is assigned.
                queryTarget.beforeAttach.run()
                listener.queryTarget = queryTarget
                listener.onTargetChanged.run()
            }

            22 -> {
                val manager = target as SubscriptionManager
                val listener = payload as QueryListener
                synchronized(manager) {
                    // The snapshot is taken before the listener is added, so the listener gets one
                    // direct update and the loop updates only previously active ones; for example,
                    // with active {A, B} and pending C, C moves to active, then update(C),
                    // update(A), update(B) follow.
                    val snapshot = HashSet(manager.activeListeners)
                    manager.pendingListeners.remove(listener)
                    manager.activeListeners.add(listener)
                    val current = listener.queryTarget
                    val ref = current?.listenerRef
                    // The id mapping is dropped when there is no target, no listener reference or
                    // an inactive owner; when queryTarget is null the id check fails, so nothing
                    // is removed.
                    if (current == null || ref == null || !ref.owner.isActive()) {
                        if (listener.queryTarget?.id() != null) {
                            manager.listenersById.remove(listener.queryTarget?.id())
                        }
                    }
                    manager.update(listener)
                    for (other in snapshot) {
                        manager.update(other)
                    }
                }
            }

            23 -> {
                // The value is read and handed to the callback on the thread that runs this task.
                val value = (target as BufferState).value()
                (payload as ResultCallback).onResult(value)
            }

            24 -> {
                val experiment = payload as ExperimentPayload
                val manager = target as ExperimentManager

                try {
                    AppLogger.debug("Updating active experiment: $experiment")

                    // Built from the payload's fields, with the start time in milliseconds wrapped
                    // in a Date; only AnalyticsMissingException is logged and swallowed, and other
                    // exceptions propagate.
                    manager.registry.setActiveExperiment(
                        ExperimentInfo(
                            experiment.experimentId(),
                            experiment.variantId(),
                            experiment.triggerEvent(),
                            Date(experiment.startTimeMillis()),
                            experiment.triggerTimeoutMillis(),
                            experiment.timeToLiveMillis()
                        )
                    )
                } catch (analyticsMissingException: AnalyticsMissingException) {
                    Log.e(
                        "FIAM.Headless",
                        "Unable to set experiment as active with ABT, missing analytics?\n" +
                                analyticsMissingException.message
                    )
                }
            }

            25 -> {
                val state = target as PlayerState
                val update = payload as PlaybackUpdate
                // Acks are counted down and the update is applied only at zero; with 3 pending and
                // 2 in this update, 1 remains and only the discontinuity fields are recorded.
                state.pendingOperationAcks -= update.operationAcks
                val remainingAcks = state.pendingOperationAcks
                if (update.positionDiscontinuity) {
                    state.pendingDiscontinuityReason = update.discontinuityReason
                    state.pendingDiscontinuity = true
                }
                if (remainingAcks == 0) {
                    val timeline = update.playbackInfo.timeline
                    // A timeline going from non-empty to empty resets the masking window index to
                    // -1 and its position to 0.
                    if (!state.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
                        state.maskingWindowIndex = -1
                        state.maskingWindowPositionMs = 0L
                    }
                    if (!timeline.isEmpty()) {
                        val windows = Arrays.asList(*timeline.timelines)
                        // Requires one window per media source holder, and holder i then receives
                        // window i.
                        ExoLog.checkState(windows.size == state.mediaSourceHolders.size)
                        for (i in windows.indices) {
                            val queueItem: MediaQueueItem = state.mediaSourceHolders[i]
                            queueItem.timeline = windows.get(i)
                        }
                    }
                    var positionDiscontinuity = true
                    val discontinuityPositionMs: Long
                    if (state.pendingDiscontinuity) {
                        val mediaPeriodInfo = update.playbackInfo
                        // Same period and a start position equal to the current position mean
                        // playback did not actually jump, so no discontinuity is reported.
                        if (mediaPeriodInfo.periodId == state.playbackInfo.periodId &&
                            mediaPeriodInfo.discontinuityStartPosition == state.playbackInfo.position
                        ) {
                            positionDiscontinuity = false
                        }
                        if (positionDiscontinuity) {
                            // For a non-ad period in a non-empty timeline, the position is shifted
                            // by the period's offset in its window, e.g. start 5000 plus
                            // positionInWindow 2000 gives 7000; ads and empty timelines use the
                            // raw start position.
                            if (!timeline.isEmpty() && !mediaPeriodInfo.periodId.isAd()) {
                                val mediaPeriodId: MediaPeriodId = mediaPeriodInfo.periodId
                                val startPosition = mediaPeriodInfo.discontinuityStartPosition
                                val periodId = mediaPeriodId.periodUid
                                val period: PeriodWindow = state.period
                                timeline.getPeriodByUid(periodId, period)
                                discontinuityPositionMs = startPosition + period.positionInWindow
                            } else {
                                discontinuityPositionMs = mediaPeriodInfo.discontinuityStartPosition
                            }
                        } else {
                            // Both non-discontinuity paths pass this same constant to
                            // updatePlaybackInfo.
                            discontinuityPositionMs = -9223372036854775807L
                        }
                    } else {
                        discontinuityPositionMs = -9223372036854775807L
                        positionDiscontinuity = false
                    }

                    // Cleared before the update is applied so the next batch starts fresh;
                    // pendingDiscontinuityReason is left as it is.
                    state.pendingDiscontinuity = false
                    state.updatePlaybackInfo(
                        update.playbackInfo,
                        1,
                        positionDiscontinuity,
                        state.pendingDiscontinuityReason,
                        discontinuityPositionMs,
                        -1
                    )
                }
            }

            26 -> {
                val message = payload as PlayerMessage
                target as PlayerInternal
                try {
                    // The empty synchronized block waits for any thread currently holding the
                    // message's monitor before delivery begins.
                    synchronized(message) {}
                    try {
                        message.recipient.handleMessage(message.type, message.content)
                    } finally {
                        // Runs in finally, so the message is marked processed even when
                        // handleMessage throws; a PlayerMessageException is then logged and
                        // rethrown wrapped in RuntimeException.
                        message.markAsProcessed(true)
                    }
                } catch (e: PlayerMessageException) {
                    ExoLog.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e)
                    throw RuntimeException(e)
                }
            }

            // Kinds 27 and 28 differ only in the detector type and send the file's path under the
            // "screenshot" name with a null third argument.
            27 -> (target as ScreenshotDetectorA).plugin.channel.send(
                "screenshot",
                (payload as File).path,
                null
            )

            28 -> (target as ScreenshotDetectorB).plugin.channel.send(
                "screenshot",
                (payload as File).path,
                null
            )

            else -> {
                val controller = target as PlayerMessageHandler
                // Waits on the payload lock with the same empty synchronized idiom, then sends the
                // event timed against the reading period, whose id must cast to MediaPeriodId.
                synchronized(payload as MessageSyncLock) {}
                val player = controller.player
                val sdkInt = ExoUtil.sdkInt
                val collector = player.internalPlayer.analyticsCollector
                collector.sendEvent(
                    collector.generateEventTime(collector.periodTracker.readingPeriodId as MediaPeriodId),
                    1013, AnalyticsEventFactory(15)
                )
            }
        }
    }
}
