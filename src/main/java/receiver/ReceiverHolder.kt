package receiver

import android.content.Context

/**
 * Holds the context that a connectivity receiver is registered with.
 */
class ReceiverHolder(val context: Context)
