/*
 * SyncEngineAction is a Runnable, so network switches can be queued on AsyncQueue and run one at a
 * time, in submission order, on its single thread. terminated is volatile, so a flag set on one
 * thread is seen by verifyNotTerminated on another.
 */
package sync

import app.dispatch.RemoteStoreNetworkHandler
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Executors

/**
 * Whether the client is connected to the backend.
 */
enum class ConnectionState { ONLINE, OFFLINE, UNKNOWN }

/**
 * Runs work in order on one thread.
 */
class AsyncQueue {
    private val executor = Executors.newSingleThreadExecutor()

    fun enqueue(work: Runnable): Task<Void?> = Tasks.call(executor) { work.run(); null }
}

/**
 * Sync engine that drives [remoteStore] from [asyncQueue] until it is terminated.
 */
class FirestoreSyncEngine(val remoteStore: RemoteStoreNetworkHandler) {
    val asyncQueue = AsyncQueue()

    @Volatile
    var terminated = false

    fun verifyNotTerminated() = check(!terminated) { "The client has already been terminated" }
}

/**
 * Turns the network of [engine]'s remote store on (action 1) or off (action 2).
 */
class SyncEngineAction(val engine: FirestoreSyncEngine, val action: Int) : Runnable {
    override fun run() {
        val store = engine.remoteStore
        if (action == 1) {
            store.enableNetwork()
        } else {
            // Any action other than 1 disables the network. networkEnabled is cleared here because
            // disableNetworkInternal only stops the streams.
            store.networkEnabled = false
            store.disableNetworkInternal()
        }
    }
}
