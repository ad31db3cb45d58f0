// Replacement for the Kotlin extension of Cloud Firestore (firebase-firestore-ktx is not served).
package com.google.firebase.firestore.ktx

import com.google.firebase.Firebase
import com.google.firebase.firestore.FirebaseFirestore

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()
