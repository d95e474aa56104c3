/*
 * Builds a JSON error report for a failed Firestore operation, logs it at error level and returns
 * the same string. The report combines the signed-in user's identity fields and per-provider
 * entries, the operation name, the path and one error message taken from the exception's cause
 * chain. With no signed-in user, each auth field is put as null, which JSONObject.put treats as
 * removing the key.
 */
package com.example.firebase

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Generates a serialized JSON document containing diagnostic metadata for
 * Firestore Data Operations failures.
 */
fun handleFirestoreError(
    exception: Throwable,
    operationType: OperationType,
    path: String?
): String {
    // Get current Firebase Authentication State
    val auth = FirebaseAuth.getInstance()
    val user = auth.currentUser

    // Map individual identity provider metadata if available
    val providerInfoArray = JSONArray()
    user?.providerData?.forEach { providerInfo ->
        providerInfoArray.put(
            JSONObject().apply {
                put("providerId", providerInfo.providerId)
                put("email", providerInfo.email)
            }
        )
    }

    // Assemble structured auth context object
    val authInfoJson = JSONObject().apply {
        put("userId", user?.uid)
        put("email", user?.email)
        put("emailVerified", user?.isEmailVerified)
        put("tenantId", user?.tenantId)
        put("providerInfo", providerInfoArray)
    }

    // Resolve specific Firestore exception details
    val firestoreException =
        generateSequence(exception) { it.cause }.firstOrNull {
            // Walks the exception, then its cause, then that cause's cause, and takes the first
            // Firestore exception at any depth.
            it is FirebaseFirestoreException
        }

    // Package complete diagnostic info
    val jsonError = JSONObject().apply {
        // Example: a CancellationException wrapping an IOException has no Firestore link, so the
        // IOException is used. If every link is a CancellationException, the original exception is
        // used.
        val rootError = firestoreException
            ?: generateSequence(exception) { it.cause }.firstOrNull { it !is CancellationException }
            ?: exception
        put("error", rootError.message ?: rootError.toString())
        put("operationType", operationType.value)
        // A null path removes the key instead of writing JSON null.
        put("path", path)
        put("authInfo", authInfoJson)
    }

    val errorString = jsonError.toString()
    Log.e("FirestoreError", "Firestore Error: $errorString")

    return errorString
}
