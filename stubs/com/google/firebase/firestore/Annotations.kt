// Stand-in for Cloud Firestore: mapping annotations read by the in-memory store's object mapper; not the real SDK.
package com.google.firebase.firestore

/** On a field: filled with the document ID when read, left out when written. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DocumentId

/** On a field: a null value is replaced by the write time when the object is written. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ServerTimestamp

/** On a class: stored fields with no matching property are skipped (the mapper always skips them). */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties
