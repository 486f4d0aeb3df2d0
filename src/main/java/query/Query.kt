/*
 * QueryTarget ties a target id, through ListenerRef, to its owning QueryView, and that view's
 * active flag decides whether SubscriptionManager maps the listener. The tests show beforeAttach
 * running while the listener's queryTarget is still null, and onTargetChanged running after it is
 * set.
 */
package query

/**
 * The view of a query, active while it is shown.
 */
class QueryView(var active: Boolean) {
    fun isActive() = active
}

/**
 * A reference from a query target to the view that owns it.
 */
class ListenerRef(val owner: QueryView)

/**
 * A query target with its id; [beforeAttach] runs before it is attached to a listener.
 */
class QueryTarget(private val targetId: Any?, val listenerRef: ListenerRef?, val beforeAttach: Runnable = Runnable {}) {
    fun id() = targetId
}

/**
 * Listens to its [queryTarget]; [onTargetChanged] runs once a target is attached.
 */
class QueryListener(val onTargetChanged: Runnable = Runnable {}) {
    var queryTarget: QueryTarget? = null
}
