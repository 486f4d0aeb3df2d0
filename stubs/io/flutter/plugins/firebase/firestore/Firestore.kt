// Stand-in for the Flutter Firestore plugin, which no registry serves.
package io.flutter.plugins.firebase.firestore

import android.content.Context
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Stand-in for the Firestore plugin; [listeners] holds the actions that remove its listeners.
 */
class h {
    val listeners = ArrayList<Runnable>()

    /** Removes the plugin's listeners. */
    fun j() {
        listeners.forEach { it.run() }
        listeners.clear()
    }

    companion object {
        /** The instances, each with the request it was made for. */
        @JvmField
        val h = HashMap<FirebaseFirestore, r_2>()

        /** Gets the instance for [request], or makes and keeps it. */
        @JvmStatic
        fun a(request: r_2): FirebaseFirestore = synchronized(h) {
            h.entries.firstOrNull { it.value == request }?.key
                ?: FirebaseFirestore(request.context, request.databaseId, request.appName).also { h[it] = request }
        }
    }
}

/**
 * Stand-in for a plugin request that names its app and database.
 */
data class r_2(val context: Context, val appName: String, val databaseId: String)
