/*
 * Stand-in for com.google.firebase:firebase-firestore, which the Maven registry does not serve: a
 * small in-memory document store with the members that FirestoreService calls. Documents are kept
 * per collection and id for the life of the process, so a run can read back what was written.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.concurrent.ConcurrentHashMap

class FirebaseFirestore private constructor(val app: FirebaseApp) {
    private val collections = ConcurrentHashMap<String, MutableMap<String, Map<String, Any?>>>()

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(collections.getOrPut(collectionPath) { ConcurrentHashMap() })

    companion object {
        private val instances = ConcurrentHashMap<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseFirestore =
            instances.getOrPut(app.name) { FirebaseFirestore(app) }
    }
}

class CollectionReference internal constructor(private val documents: MutableMap<String, Map<String, Any?>>) {
    fun document(documentPath: String): DocumentReference = DocumentReference(documents, documentPath)
}

class DocumentReference internal constructor(
    private val documents: MutableMap<String, Map<String, Any?>>,
    val id: String
) {
    /** Replaces the whole document, as Firestore's set() without merge options does. */
    fun set(data: Any): Task<Void> {
        @Suppress("UNCHECKED_CAST")
        documents[id] = HashMap(data as Map<String, Any?>)
        return Tasks.forResult(null)
    }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, documents[id]))
}

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null
}
