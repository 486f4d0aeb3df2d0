// Stand-in for Firebase Firestore's local persistence, which no registry serves.
package com.google.firebase.firestore.local

import android.content.Context
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.protobuf.ByteString
import event.RemoteEvent
import writer.DocumentWriter

/**
 * Stand-in for the SQLite persistence.
 */
object S_2 {
    /** Deletes the local database file of the instance with [databaseId] and [persistenceKey]. */
    @JvmStatic
    fun g0(context: Context, databaseId: String, persistenceKey: String) {
        val file = context.getDatabasePath("firestore.$persistenceKey.$databaseId")
        if (file.exists() && !file.delete()) throw FirebaseFirestoreException("Failed to clear persistence: $file")
    }
}

/**
 * Stand-in for the local store: [b] writes its documents, [c] is its mutation queue and [j] its target
 * cache.
 */
class p_2 {
    @JvmField
    val b = DocumentWriter()

    @JvmField
    val c = MutationQueue()

    @JvmField
    val j = TargetCache()

    /**
     * Stand-in for the mutation queue, which keeps the last stream token.
     */
    class MutationQueue {
        var lastStreamToken: ByteString? = null

        fun b(token: ByteString) {
            lastStreamToken = token
        }
    }

    /**
     * Stand-in for the target cache, which keeps the newest remote snapshot version.
     */
    class TargetCache {
        var lastRemoteSnapshotVersion = 0L

        fun f(event: RemoteEvent) {
            if (event.snapshotVersion > lastRemoteSnapshotVersion) lastRemoteSnapshotVersion = event.snapshotVersion
        }
    }
}
