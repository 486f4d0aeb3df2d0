/*
 * Holds the last ConnectionState reported, which is UNKNOWN until updateState is first called.
 */
package connectivity

import sync.ConnectionState

/**
 * Tracks whether the client is online.
 */
class ConnectivityState {
    var state = ConnectionState.UNKNOWN

    fun updateState(newState: ConnectionState) {
        state = newState
    }
}
