// Stand-in for Cloud Firestore: an in-memory document store, one per database id per process, with
// collections, documents, equality queries and change notification; not the real SDK.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

class FirebaseFirestore private constructor(internal val databaseId: String) {
    private val lock = Any()
    private val docs = HashMap<String, Map<String, Any?>>() // full document path -> fields
    private var used = false
    /** Bumped after every applied write; snapshot flows re-read on each value. */
    internal val revision = MutableStateFlow(0L)

    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()
        set(value) = synchronized(lock) {
            check(!used || value == field) { "Firestore settings can no longer be changed: this instance has already been used." }
            field = value
        }

    fun collection(collectionPath: String): CollectionReference {
        synchronized(lock) { used = true }
        return CollectionReference(this, checkPath(collectionPath, odd = true))
    }

    internal fun read(path: String): Map<String, Any?>? = synchronized(lock) { docs[path] }

    internal fun query(q: Query): List<DocumentSnapshot> = synchronized(lock) {
        docs.entries.filter { (path, data) ->
            path.substringBeforeLast('/') == q.collectionPath &&
                q.equalities.all { (field, want) -> data.hasPath(field) && sameValue(data.getPath(field), want) }
        }.sortedBy { it.key }.map { DocumentSnapshot(DocumentReference(this, it.key), it.value) }
    }

    /** Applies [change] (old fields or null -> new fields or null to delete) atomically. */
    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?): Task<Void> = try {
        synchronized(lock) {
            val now = Timestamp.now()
            val next = change(docs[path])?.let { @Suppress("UNCHECKED_CAST") (resolveSentinels(it, now) as Map<String, Any?>) }
            if (next == null) docs.remove(path) else docs[path] = next
            revision.value = revision.value + 1
        }
        Tasks.forResult<Void>(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    companion object {
        private val instances = ConcurrentHashMap<String, FirebaseFirestore>()

        @JvmStatic fun getInstance(database: String): FirebaseFirestore =
            instances.computeIfAbsent(database) { FirebaseFirestore(it) }
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    internal val equalities: List<Pair<String, Any?>>
) {
    /** Keeps documents whose field (dotted path for nested maps) equals [value]. */
    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, equalities + (field to toStored(value)))
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, internal val path: String) :
    Query(firestore, path, emptyList()) {
    /** A reference with a new random 20-character ID; nothing is written. */
    fun document(): DocumentReference = document(newId())

    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, checkPath("$path/$documentPath", odd = false))

    fun add(data: Any): Task<DocumentReference> {
        val ref = document()
        val write = ref.set(data) // writes complete synchronously
        return write.exception?.let { Tasks.forException<DocumentReference>(it) } ?: Tasks.forResult(ref)
    }
}

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    /** Replaces the document with [data]: a Map or an object (its fields, see @DocumentId/@ServerTimestamp). */
    fun set(data: Any): Task<Void> = firestore.write(path) { objectToMap(data) }

    /** Changes only the given fields (dotted keys address nested maps); fails with NOT_FOUND if absent. */
    fun update(data: Map<String, Any?>): Task<Void> = firestore.write(path) { old ->
        old ?: throw FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
        LinkedHashMap(old).apply { data.forEach { (k, v) -> putPath(k.split('.'), toStored(v)) } }
    }

    fun delete(): Task<Void> = firestore.write(path) { null }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, firestore.read(path)))

    override fun equals(other: Any?) = other is DocumentReference && other.firestore === firestore && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = "DocumentReference($path)"
}

private val random = SecureRandom()
private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

private fun newId() = String(CharArray(20) { ID_CHARS[random.nextInt(ID_CHARS.length)] })

/** Collection paths have an odd number of segments, document paths an even one; no segment may be empty. */
private fun checkPath(path: String, odd: Boolean): String {
    val parts = path.trim('/').split('/')
    if (parts.any { it.isEmpty() } || (parts.size % 2 == 1) != odd) {
        throw IllegalArgumentException("Invalid ${if (odd) "collection" else "document"} path: '$path'")
    }
    return parts.joinToString("/")
}

private fun Map<String, Any?>.hasPath(field: String): Boolean {
    val keys = field.split('.')
    var m: Map<*, *> = this
    for (k in keys.dropLast(1)) m = m[k] as? Map<*, *> ?: return false
    return m.containsKey(keys.last())
}

private fun Map<String, Any?>.getPath(field: String): Any? =
    field.split('.').fold(this as Any?) { cur, k -> (cur as? Map<*, *>)?.get(k) }

@Suppress("UNCHECKED_CAST")
private fun MutableMap<String, Any?>.putPath(keys: List<String>, value: Any?) {
    if (keys.size == 1) { this[keys[0]] = value; return }
    val child = LinkedHashMap((this[keys[0]] as? Map<String, Any?>) ?: emptyMap())
    child.putPath(keys.drop(1), value)
    this[keys[0]] = child
}

/** Stored integers are Long and decimals Double; 1 and 1.0 compare equal as in Firestore. */
private fun sameValue(a: Any?, b: Any?): Boolean =
    a == b || (a is Number && b is Number && a.toDouble() == b.toDouble())

private fun resolveSentinels(value: Any?, now: Timestamp): Any? = when (value) {
    is FieldValue.ServerTimestampValue -> now
    is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { it.key as String to resolveSentinels(it.value, now) }
    is List<*> -> value.map { resolveSentinels(it, now) }
    else -> value
}
