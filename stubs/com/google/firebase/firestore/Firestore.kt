// Stand-in for Firebase Firestore, which no registry serves: only the members this library calls.
package com.google.firebase.firestore

import android.content.Context
import app.dispatch.DispatchTask
import app.dispatch.RemoteStoreNetworkHandler
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.local.p_2
import sync.FirestoreSyncEngine
import sync.SyncEngineAction

/**
 * Stand-in for a Firestore instance: [b] is its context, [c] its database id, [d] its persistence key
 * and [k] its client.
 */
open class FirebaseFirestore(@JvmField val b: Context, @JvmField val c: String, @JvmField val d: String) {
    @JvmField
    val k = Client()

    /** Clears the local data. */
    fun a(): Task<Void?> {
        val source = TaskCompletionSource<Void?>()
        DispatchTask(3, this, source).run()
        return source.task
    }

    /** Terminates the instance: its engine is marked terminated and its network disabled. */
    open fun j(): Task<Void?> = synchronized(k) {
        k.ensureConfigured()
        val engine = k.engine!!
        engine.terminated = true
        engine.asyncQueue.enqueue(SyncEngineAction(engine, 2))
    }

    /** Completes once the work queued before it has run. */
    fun l(): Task<Void?> = synchronized(k) {
        k.ensureConfigured()
        k.engine!!.asyncQueue.enqueue {}
    }

    /**
     * Stand-in for the client that makes the sync engine on first use.
     */
    class Client {
        var engine: FirestoreSyncEngine? = null

        fun ensureConfigured() {
            if (engine == null) engine = FirestoreSyncEngine(RemoteStoreNetworkHandler().apply { enableNetwork() })
        }
    }
}

/**
 * Stand-in for the exception Firestore fails with.
 */
class FirebaseFirestoreException(message: String) : Exception(message)

/**
 * Stand-in for a query of the local store [b].
 */
class Q_2(@JvmField val b: p_2)

/**
 * Stand-in for a document: its [path] and [data].
 */
class U_2(val path: String, val data: Map<String, Any?>)
