package transition

/**
 * Hosts a view transition in [state].
 */
class TransitionHost(val state: Int)
