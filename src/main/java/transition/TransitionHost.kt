package transition

/**
 * Hosts a view transition.
 */
class TransitionHost
