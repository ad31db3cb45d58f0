// Replacement for Cloud Firestore (firebase-firestore is not served): written documents are kept locally in
// memory, per collection, for the life of the process.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseFirestore private constructor() {

    private val collections = HashMap<String, CollectionReference>()

    @Synchronized
    fun collection(collectionPath: String): CollectionReference =
        collections.getOrPut(collectionPath) { CollectionReference(collectionPath) }

    companion object {
        private val default by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = default
    }
}

class CollectionReference internal constructor(val path: String) {

    /** The documents written so far, by document id. */
    val documents = LinkedHashMap<String, Map<String, Any>>()

    /** Stores a copy of the data under a new random id. */
    @Synchronized
    fun add(data: Map<String, Any>): Task<DocumentReference> {
        val id = UUID.randomUUID().toString().replace("-", "").take(20)
        documents[id] = HashMap(data)
        // Completes at once here; Firestore's task completes once the server has the write.
        return Tasks.forResult(DocumentReference(id, "$path/$id"))
    }
}

class DocumentReference internal constructor(val id: String, val path: String)
