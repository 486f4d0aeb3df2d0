/*
 * update only ever adds or replaces map entries; nothing here moves listeners between the two
 * sets.
 */
package subscription

import query.QueryListener

/**
 * Keeps query listeners, pending and active, and maps them by their target's id.
 */
class SubscriptionManager {
    val activeListeners = HashSet<QueryListener>()
    val pendingListeners = HashSet<QueryListener>()
    val listenersById = HashMap<Any?, Any?>()

    /** Maps [listener] under its target's id while its view is active. */
    fun update(listener: QueryListener) {
        val target = listener.queryTarget ?: return
        // A missing target, a missing ref or an inactive view leaves the map unchanged, and an
        // entry already under that id is replaced.
        if (target.listenerRef?.owner?.isActive() == true) listenersById[target.id()] = listener
    }
}
