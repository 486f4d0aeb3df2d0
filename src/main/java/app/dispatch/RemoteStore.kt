/*
 * Connects connectivity broadcasts to the remote store. BroadcastReceiverImpl turns each broadcast
 * into a NetworkReachability for its callback, and RemoteStoreNetworkHandler starts or stops both
 * of its streams together. Every start of a StreamController doubles its reconnect delay, so
 * repeated restarts wait longer until resetBackoff sets the delay back to 0.
 */
package app.dispatch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import connectivity.ConnectivityState

/**
 * Whether the network can be reached.
 */
enum class NetworkReachability { REACHABLE, UNREACHABLE }

/**
 * Connectivity receiver that turns the no-connectivity extra of a broadcast into a [NetworkReachability]
 * for [callback].
 */
class BroadcastReceiverImpl(val callback: (NetworkReachability) -> Unit) : BroadcastReceiver() {
    /**
     * A broadcast without the extra reads as false, so it counts as reachable.
     */
    override fun onReceive(context: Context, intent: Intent) = callback(
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) NetworkReachability.UNREACHABLE
        else NetworkReachability.REACHABLE
    )
}

/**
 * A remote stream that can be started and stopped, and waits longer before each reconnect.
 */
open class StreamController {
    var started = false
    var reconnectDelayMs = 0L

    fun start() {
        // 0 means no backoff yet: starts from 0 give 1000, then 2000, then 4000 ms, with no upper
        // bound.
        reconnectDelayMs = if (reconnectDelayMs == 0L) 1000L else reconnectDelayMs * 2
        started = true
    }

    fun stop() {
        started = false
    }

    fun resetBackoff() {
        reconnectDelayMs = 0L
    }
}

/**
 * The stream that watches query targets.
 */
class WatchStream : StreamController()

/**
 * Remote store whose two streams run while its network is enabled.
 */
class RemoteStoreNetworkHandler {
    val onlineStateTracker = ConnectivityState()
    var networkEnabled = false
    val streamController = StreamController()
    val watchStream = WatchStream()

    /**
     * networkEnabled is left as it is, so callers clear it themselves.
     */
    fun disableNetworkInternal() {
        streamController.stop()
        watchStream.stop()
    }

    fun enableNetwork() {
        networkEnabled = true
        streamController.start()
        watchStream.start()
    }
}
