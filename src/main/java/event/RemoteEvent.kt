package event

/**
 * Changes from the backend, as of [snapshotVersion].
 */
class RemoteEvent(val snapshotVersion: Long)
