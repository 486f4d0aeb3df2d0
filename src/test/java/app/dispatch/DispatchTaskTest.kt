/*
 * Robolectric tests that run DispatchTask with one kind at a time, a target and a payload, then
 * check the effect on the target. The result object records whichever of e or a a task calls, and
 * state reports each discontinuity into reported. runInBackground keeps jobs that await Tasks off
 * the main thread.
 */
package app.dispatch

import analytics.AnalyticsEventFactory
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager.CONNECTIVITY_ACTION
import android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY
import android.view.View
import android.widget.FrameLayout
import campaign.ExperimentPayload
import channel.ChannelNotifier
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.*
import com.google.firebase.firestore.local.p_2
import com.google.protobuf.ByteString
import com.tencent.trtc.TRTCCloudDef.TRTCAudioFrame
import com.tencent.trtcplugin.listener.AudioFrameListener
import common.BufferState
import event.RemoteEvent
import executor.ThrottledExecutor
import experiment.ExperimentInfo
import headless.*
import io.flutter.plugins.firebase.auth.*
import io.flutter.plugins.firebase.firestore.*
import java.io.File
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.Semaphore
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import playback.PlayerMessageHandler
import player.*
import query.*
import receiver.ReceiverHolder
import screenshot.*
import source.MediaPeriodId
import subscription.SubscriptionManager
import sync.ConnectionState
import transition.TransitionHost
import util.*

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    private val context = RuntimeEnvironment.getApplication()
    private val request = r_2(context, "app", "db")
    // Starts as "none" rather than null, so a test can tell that e was called with null.
    private var value: Any? = "none"
    // Stays null unless a task reports a failure through a.
    private var error: Throwable? = null

    /** The plugin call's result, as the Flutter host hands it in. */
    private val result = object : t_2 {
        override fun e(value: Any?) { this@DispatchTaskTest.value = value }
        override fun a(error: Throwable) { this@DispatchTaskTest.error = error }
    }

    /** Runs a job off the main thread, as its callers do, since Tasks.await refuses that thread. */
    private fun runInBackground(kind: Int, target: Any?, payload: Any? = result) =
        Thread(DispatchTask(kind, target, payload)).apply { start(); join() }

    // Each call makes a fresh source, so each check reads its own task.
    private fun voidTask() = TaskCompletionSource<Void?>()

    private val period = MediaPeriodId("p")
    // Period "p" sits 2000 ms into this child window.
    private val child = TimelineWindow(emptyArray(), mapOf("p" to 2000L))
    // Has no periods of its own, so lookups of "p" fall through to the child.
    private val timeline = TimelineWindow(arrayOf(child))
    private val empty = TimelineWindow(emptyArray())
    // The only media source holder; its timeline starts null and kind 25 assigns it.
    private val holder = MediaQueueItem(null)
    private val reported = ArrayList<Pair<Int, Long>>()
    // Starts on the empty timeline, and every discontinuity lands in reported as a reason and
    // position pair.
    private val state = PlayerState(MediaPeriodInfo(empty, MediaPeriodId("start"), 0, 0), listOf(holder)) { reason, position ->
        reported.add(reason to position)
    }

    // Runs before each test, so every test starts with h.h cleared.
    @Before
    fun clearInstances() = h.h.clear()

    @Test
    fun kinds0And1UnregisterAndRestartOnChange() {
        val receiver = BroadcastReceiverImpl {}
        // Registered first, so kind 0 has a receiver to remove.
        context.registerReceiver(receiver, IntentFilter(CONNECTIVITY_ACTION))
        // ReceiverHolder supplies the context that the receiver is unregistered from.
        DispatchTask(0, ReceiverHolder(context), receiver).run()
        assertFalse(shadowOf(context).registeredReceivers.any { it.broadcastReceiver === receiver })

        // Two enables take each stream's delay from 0 to 1000 and then 2000 ms.
        val handler = RemoteStoreNetworkHandler().apply { enableNetwork(); enableNetwork() }
        // Set to ONLINE so the later broadcast can be seen resetting it to UNKNOWN.
        handler.onlineStateTracker.updateState(ConnectionState.ONLINE)
        // A reachable report leaves the running streams alone, so the watch stream's delay stays
        // 2000.
        DispatchTask(1, handler, NetworkReachability.REACHABLE).run()
        assertEquals(2000L, handler.watchStream.reconnectDelayMs)
        BroadcastReceiverImpl { DispatchTask(1, handler, it).run() }.onReceive(context, Intent().putExtra(EXTRA_NO_CONNECTIVITY, true))
        assertEquals(ConnectionState.UNKNOWN, handler.onlineStateTracker.state)
        // Both delays are 1000, not 4000, so kind 1 reset each backoff before starting the streams
        // again; the network also stays enabled.
        assertEquals(1000L to 1000L, handler.streamController.reconnectDelayMs to handler.watchStream.reconnectDelayMs)
        assertTrue(handler.networkEnabled && handler.watchStream.started)
    }

    @Test
    fun kinds3And14ClearTheDatabaseOrFail() {
        // The file name matches the "app" and "db" given to request. Kind 14 must delete this file
        // and call e with null.
        val file = context.getDatabasePath("firestore.app.db").apply { parentFile!!.mkdirs(); writeText("data") }
        runInBackground(14, request)
        assertTrue(value == null && !file.exists())

        // Recreates the path as a non-empty directory, so kind 3 fails the task with
        // FirebaseFirestoreException instead of succeeding.
        file.resolve("inner").apply { parentFile!!.mkdirs(); writeText("data") }
        val failed = voidTask()
        DispatchTask(3, h.a(request), failed).run()
        assertTrue(failed.task.exception is FirebaseFirestoreException)
    }

    @Test
    fun kinds4To6WriteToTheLocalStore() {
        val store = p_2()
        val second = U_2("rooms/1", mapOf("n" to 2))
        DispatchTask(4, Q_2(store), U_2("rooms/1", mapOf("n" to 1))).run()
        // A second write to the same path must leave only the second document.
        DispatchTask(4, Q_2(store), second).run()
        assertEquals(mapOf("rooms/1" to second), store.b.documents)
        DispatchTask(5, store, RemoteEvent(5)).run()
        // The snapshot version only moves forward, so 5 followed by 3 leaves 5.
        DispatchTask(5, store, RemoteEvent(3)).run()
        assertEquals(5L, store.j.lastRemoteSnapshotVersion)
        val token = ByteString.copyFrom(byteArrayOf(1))
        DispatchTask(6, store, token).run()
        // assertSame: the token object itself is kept, not an equal copy.
        assertSame(token, store.c.lastStreamToken)
    }

    @Test
    fun kind13KeepsListenersWhenRemovalThrows() {
        var removed = false
        // A runnable that succeeds must run, leave d.i empty and complete the task.
        d.i["app"] = Runnable { removed = true }
        val detached = voidTask()
        DispatchTask(13, d(), detached).run()
        assertTrue(removed && d.i.isEmpty() && detached.task.isSuccessful)

        // A runnable that throws leaves d.i as it was and fails the task with the
        // IllegalStateException from error().
        d.i["app"] = Runnable { error("busy") }
        val failed = voidTask()
        DispatchTask(13, d(), failed).run()
        assertTrue(d.i.isNotEmpty() && failed.task.exception is IllegalStateException)
        // The @Before method does not clear d.i, so this test empties it itself.
        d.i.clear()
    }

    @Test
    fun kinds15And18And20SwitchTheNetworkUntilTerminated() {
        // Kind 15 leaves the network disabled, which is checked through the engine made on first
        // use.
        runInBackground(15, request)
        val engine = h.a(request).k.engine!!
        assertFalse(engine.remoteStore.networkEnabled)
        runInBackground(18, request)
        assertTrue(engine.remoteStore.networkEnabled)

        // Kind 20 marks the engine terminated and also empties h.h.
        runInBackground(20, request)
        assertTrue(engine.terminated && h.h.isEmpty())
        // j marks the engine terminated and queues action 2. Kind 18 must then report an
        // IllegalStateException through a rather than throw.
        h.a(request).j()
        runInBackground(18, request)
        assertTrue(error is IllegalStateException)
    }

    @Test
    fun kind16SetsLoggingOrReportsNull() {
        // true turns debug logging on and false turns it off, so only the line logged in between
        // appears.
        DispatchTask(16, true, result).run()
        LogConfig.debug("Sync", "shown")
        DispatchTask(16, false, result).run()
        LogConfig.debug("Sync", "hidden")
        assertEquals(listOf("shown"), ShadowLog.getLogsForTag("Sync").map { it.msg })
        // A null flag is reported through a as a NullPointerException, not thrown.
        DispatchTask(16, null, result).run()
        assertTrue(error is NullPointerException)
    }

    @Test
    fun kind17TerminatesEveryInstanceUntilOneFails() {
        var removed = false
        // removed turns true only when kind 17 runs the plugin's listeners, which it does only
        // after every instance has terminated.
        val plugin = h().apply { listeners.add(Runnable { removed = true }) }
        val first = h.a(request)
        // A second instance, so termination has to cover more than one.
        h.a(r_2(context, "app", "other"))
        val done = voidTask()
        runInBackground(17, plugin, done)
        assertTrue(done.task.isSuccessful && h.h.isEmpty() && removed && first.k.engine!!.terminated)

        removed = false
        // This instance's j always fails, which stops kind 17 partway.
        val failing = object : FirebaseFirestore(context, "db", "app") {
            override fun j() = Tasks.forException<Void?>(IllegalStateException("offline"))
        }
        h.h[failing] = request
        val failed = voidTask()
        runInBackground(17, plugin.apply { listeners.add(Runnable { removed = true }) }, failed)
        // On failure the task fails, the failing instance stays in h.h, and the listeners do not
        // run.
        assertTrue(failed.task.exception != null && h.h.containsKey(failing) && !removed)
    }

    @Test
    fun kind19WaitsForQueuedWork() {
        var done = false
        // ensureConfigured makes the engine so a 100 ms job can be queued first; done being true
        // afterwards shows that kind 19 waited for it.
        h.a(request).apply { k.ensureConfigured() }.k.engine!!.asyncQueue.enqueue { Thread.sleep(100); done = true }
        runInBackground(19, request)
        assertTrue(done && value == null)
    }

    @Test
    fun kind25AppliesTheUpdateOnceEveryAckArrived() {
        // Three acks are pending: the first update carries 2, so it is held back, and the second
        // carries the last one.
        state.pendingOperationAcks = 3
        val info = MediaPeriodInfo(timeline, period, 5000, 0)
        DispatchTask(25, state, PlaybackUpdate(info, 2, true, 4)).run()
        // Nothing is applied yet: the discontinuity is pending, none is reported and the timeline
        // is still the empty one.
        assertTrue(state.pendingDiscontinuity && reported.isEmpty() && state.playbackInfo.timeline === empty)

        DispatchTask(25, state, PlaybackUpdate(info, 1)).run()
        // 7000 is the 5000 ms start plus the 2000 ms offset of "p". Reason 4 comes from the held
        // update, not from the second update, whose reason is 0.
        assertEquals(listOf(4 to 7000L), reported)
        // The single holder receives the child timeline, the one that contains "p".
        assertTrue(state.playbackInfo === info && holder.timeline === child && !state.pendingDiscontinuity)
    }

    @Test
    fun kind25LeavesOutAMoveToTheSamePeriodAndPosition() {
        state.playbackInfo = MediaPeriodInfo(timeline, period, 0, 5000)
        // The update stays in period "p" at position 5000, so no discontinuity is reported.
        DispatchTask(25, state, PlaybackUpdate(MediaPeriodInfo(timeline, period, 5000, 5000), 0, true, 1)).run()
        assertTrue(reported.isEmpty())
        // An ad in the same uid counts as a different period, and its 300 ms start is reported
        // without the 2000 ms offset.
        DispatchTask(25, state, PlaybackUpdate(MediaPeriodInfo(timeline, MediaPeriodId("p", 0), 300, 0), 0, true, 1)).run()
        assertEquals(listOf(1 to 300L), reported)
    }

    @Test
    fun kind25ClearsMaskingForAnEmptyTimelineAndChecksHolders() {
        state.playbackInfo = MediaPeriodInfo(timeline, period, 0, 0)
        state.maskingWindowIndex = 2
        state.maskingWindowPositionMs = 900
        // An update with an empty timeline must reset the masking fields.
        DispatchTask(25, state, PlaybackUpdate(MediaPeriodInfo(empty, period, 0, 0), 0)).run()
        assertEquals(-1 to 0L, state.maskingWindowIndex to state.maskingWindowPositionMs)
        // One holder but two child windows, so kind 25 fails its check with IllegalStateException.
        val twoWindows = MediaPeriodInfo(TimelineWindow(arrayOf(child, child)), period, 0, 0)
        assertThrows(IllegalStateException::class.java) { DispatchTask(25, state, PlaybackUpdate(twoWindows, 0)).run() }
    }

    // The timeout stops a missed notify from hanging the suite in blockUntilDelivered.
    @Test(timeout = 10000)
    fun kind26MarksTheMessageEvenWhenDeliveryFails() {
        var received: Any? = null
        val message = PlayerMessage({ type, content -> received = type to content }, 7, "volume")
        DispatchTask(26, state.internalPlayer, message).run()
        // Returns true at once because kind 26 marked the message processed and delivered.
        assertTrue(received == (7 to "volume") && message.blockUntilDelivered())

        val failing = PlayerMessage({ _, _ -> throw PlayerMessageException("renderer gone") }, 1, null)
        // The recipient's PlayerMessageException comes out as a RuntimeException.
        assertThrows(RuntimeException::class.java) { DispatchTask(26, state.internalPlayer, failing).run() }
        // Returning shows the message was still marked processed after the failed delivery.
        assertTrue(failing.blockUntilDelivered())
        // Exactly one log under that tag is expected, and it carries the original exception.
        assertTrue(ShadowLog.getLogsForTag("ExoPlayerImplInternal").single().throwable is PlayerMessageException)
    }

    @Test
    fun finalBranchSendsThePlayerReleasedEvent() {
        val collector = state.internalPlayer.analyticsCollector
        // Sets the reading period so the event's time carries it.
        collector.periodTracker.readingPeriodId = period
        val sent = ArrayList<List<Any?>>()
        collector.listeners.add { time, flag, event -> sent.add(listOf(time.periodId, flag, event.code)) }
        DispatchTask(99, PlayerMessageHandler(state), MessageSyncLock()).run()
        // Exactly one event is expected, timed with the reading period, with flag 1013 and code 15
        // as written here.
        assertEquals(listOf(listOf(period, 1013, 15)), sent)
    }

    @Test
    fun kinds2And7PassEventsOn() {
        val events = ArrayList<Any?>()
        // The outer notifier has no listener of its own, so "event" arriving shows that kind 2
        // forwards to the delegate.
        DispatchTask(2, ChannelNotifier(ChannelNotifier { events.add(it) }), "event").run()
        val frame = TRTCAudioFrame()
        DispatchTask(7, AudioFrameListener { events.add(it) }, frame).run()
        // A null frame or a null listener delivers nothing and does not throw.
        DispatchTask(7, AudioFrameListener { events.add(it) }, null).run()
        DispatchTask(7, null, frame).run()
        assertEquals(listOf("event", frame), events)
    }

    @Test
    fun kind8CompletesOrFailsTheTask() {
        val task = TaskCompletionSource<Any?>()
        // The Callable's value completes the task, and a Callable that throws fails the task with
        // its exception.
        DispatchTask(8, task, Callable { 42 }).run()
        assertEquals(42, task.task.result)
        val failed = TaskCompletionSource<Any?>()
        DispatchTask(8, failed, Callable { error("no") }).run()
        assertTrue(failed.task.exception is IllegalStateException)
    }

    @Test
    fun kinds9To11RunAndReleaseThePermit() {
        // Starts with zero permits, so two afterwards means both runs released one, including the
        // run that rethrew.
        val semaphore = Semaphore(0)
        DispatchTask(9, Runnable {}, SemaphoreReleaser(semaphore)).run()
        assertThrows(IllegalStateException::class.java) { DispatchTask(9, Runnable { error("no") }, SemaphoreReleaser(semaphore)).run() }
        assertEquals(2, semaphore.availablePermits())

        val runner = TimedRunner()
        val before = System.currentTimeMillis()
        var ranAt = 0L
        // lastRunTime is set before the runnable runs, so the runnable reads a time no earlier
        // than before.
        DispatchTask(10, runner, Runnable { ranAt = runner.lastRunTime }).run()
        assertTrue(ranAt >= before)

        // Runnable::run executes inline, so each check below sees the command already finished.
        val executor = ThrottledExecutor(Runnable::run, 1)
        executor.execute { ranAt = 0 }
        assertTrue(ranAt == 0L && executor.semaphore.availablePermits() == 1)
        // The command's exception reaches the caller, yet the permit count is back to 1.
        assertThrows(IllegalStateException::class.java) { executor.execute { error("no") } }
        assertEquals(1, executor.semaphore.availablePermits())
    }

    @Test
    fun kind12EndsTheTransition() {
        var ended = false
        val container = object : FrameLayout(context) {
            // Overridden to record the call, since kind 12 must end the transition on the
            // container.
            override fun endViewTransition(view: View?) { ended = true }
        }
        DispatchTask(12, container, TransitionHost()).run()
        assertTrue(ended)
    }

    @Test
    fun kinds21And22AttachAndActivateListeners() {
        val steps = ArrayList<String>()
        val listener = QueryListener { steps.add("changed") }
        val target = QueryTarget(1, ListenerRef(QueryView(true))) { steps.add("before " + listener.queryTarget) }
        // beforeAttach sees queryTarget still null, and onTargetChanged runs after the target is
        // attached.
        DispatchTask(21, listener, target).run()
        assertEquals(listOf("before null", "changed"), steps)

        val manager = SubscriptionManager()
        val hidden = QueryListener().apply { queryTarget = QueryTarget(2, ListenerRef(QueryView(false))) }
        val unowned = QueryListener().apply { queryTarget = QueryTarget(3, null) }
        manager.activeListeners.add(listener)
        manager.pendingListeners.addAll(listOf(hidden, unowned))
        manager.listenersById.putAll(mapOf(2 to hidden, 3 to unowned))
        // Both listeners move from pending to active.
        DispatchTask(22, manager, hidden).run()
        DispatchTask(22, manager, unowned).run()
        assertEquals(setOf(listener, hidden, unowned) to emptySet<QueryListener>(), manager.activeListeners to manager.pendingListeners)
        // Only id 1 remains, the listener whose view is active; ids 2 and 3 are gone.
        assertEquals(mapOf<Any?, Any?>(1 to listener), manager.listenersById)
    }

    @Test
    fun kinds23And27And28Report() {
        val calls = ArrayList<Any?>()
        // Kind 23 passes the buffer's UTF-8 text to the callback.
        DispatchTask(23, BufferState("abc".toByteArray()), callback.ResultCallback { calls.add(it) }).run()
        val plugin = ScreenshotPlugin(ScreenshotChannel { method, argument -> calls.add(method to argument) })
        // Each detector sends method "screenshot" with the file's path as the argument.
        DispatchTask(27, ScreenshotDetectorA(plugin), File("/shots/a.png")).run()
        DispatchTask(28, ScreenshotDetectorB(plugin), File("/shots/b.png")).run()
        assertEquals(listOf("abc", "screenshot" to "/shots/a.png", "screenshot" to "/shots/b.png"), calls)
    }

    @Test
    fun kind24SetsTheExperimentOrLogsMissingAnalytics() {
        val payload = ExperimentPayload("exp", "b", "open", 1000, 60, 3600)
        val registry = ExperimentRegistry {}
        // startTimeMillis 1000 becomes Date(1000), and the other fields carry over unchanged.
        DispatchTask(24, ExperimentManager(registry), payload).run()
        assertEquals(ExperimentInfo("exp", "b", "open", Date(1000), 60, 3600), registry.activeExperiment)

        val missing = ExperimentRegistry(null)
        // Without analytics no experiment is set, and the failure is logged at error level under
        // FIAM.Headless instead of being thrown.
        DispatchTask(24, ExperimentManager(missing), payload).run()
        assertNull(missing.activeExperiment)
        assertTrue(ShadowLog.getLogsForTag("FIAM.Headless").any { it.type == android.util.Log.ERROR })
    }
}
