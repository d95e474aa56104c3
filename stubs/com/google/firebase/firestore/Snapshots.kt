// Stand-in for Cloud Firestore: snapshots of the in-memory store, live snapshot flows, and the
// reflection mapper between stored maps and Kotlin/Java objects; not the real SDK.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class DocumentSnapshot internal constructor(internal val reference: DocumentReference, private val data: Map<String, Any?>?) {
    /** Server timestamps are resolved when a write is applied, so every behaviour reads the same value. */
    enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

    val id: String get() = reference.id

    fun exists(): Boolean = data != null

    /** Null when the document does not exist; otherwise a new [clazz] filled from the stored fields. */
    @JvmOverloads
    fun <T> toObject(clazz: Class<T>, behavior: ServerTimestampBehavior = ServerTimestampBehavior.NONE): T? =
        data?.let { mapToObject(it, clazz, id) }

    override fun equals(other: Any?) = other is DocumentSnapshot && other.reference == reference && other.data == data
    override fun hashCode() = reference.hashCode() * 31 + data.hashCode()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    @JvmOverloads
    fun <T> toObjects(
        clazz: Class<T>,
        behavior: DocumentSnapshot.ServerTimestampBehavior = DocumentSnapshot.ServerTimestampBehavior.NONE
    ): List<T> = documents.map { it.toObject(clazz, behavior)!! }

    override fun equals(other: Any?) = other is QuerySnapshot && other.documents == documents
    override fun hashCode() = documents.hashCode()
}

/** Emits the current results, then again after every write that changes them. */
fun Query.snapshots(): Flow<QuerySnapshot> =
    firestore.revision.map { QuerySnapshot(firestore.query(this)) }.distinctUntilChanged()

/** Emits the current document (possibly non-existent), then again after every write that changes it. */
fun DocumentReference.snapshots(): Flow<DocumentSnapshot> =
    firestore.revision.map { DocumentSnapshot(this, firestore.read(path)) }.distinctUntilChanged()

// ---- mapping ----

private fun fieldsOf(clazz: Class<*>): List<Field> =
    generateSequence(clazz) { it.superclass }.takeWhile { it != Any::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }
        .toList()

private fun fail(value: Any, type: Type, where: String): Nothing =
    throw RuntimeException("Could not deserialize object: cannot convert ${value.javaClass.simpleName} to ${type.typeName} (field '$where')")

/**
 * Builds [clazz] through its no-argument constructor (Kotlin generates one when every constructor
 * parameter has a default) and then sets each field found in [data]; absent or null stored values
 * keep the constructor default. The @DocumentId field gets [docId]; unknown stored keys are skipped.
 */
internal fun <T> mapToObject(data: Map<*, *>, clazz: Class<T>, docId: String?): T {
    val obj = try {
        clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    } catch (e: ReflectiveOperationException) {
        throw RuntimeException("Could not deserialize object: ${clazz.name} needs a no-argument constructor", e)
    }
    for (f in fieldsOf(clazz)) {
        val value = if (f.isAnnotationPresent(DocumentId::class.java)) docId else fromStored(data[f.name], f.genericType, f.name)
        if (value != null) f.set(obj, value)
    }
    return obj
}

private fun fromStored(value: Any?, type: Type, where: String): Any? {
    if (value == null) return null
    val t = if (type is WildcardType) type.upperBounds[0] else type
    val raw = (if (t is ParameterizedType) t.rawType else t) as? Class<*> ?: return value
    fun arg(i: Int): Type = (t as? ParameterizedType)?.actualTypeArguments?.get(i) ?: Any::class.java
    fun num() = value as? Number ?: fail(value, t, where)
    return when {
        raw == String::class.java -> value as? String ?: fail(value, t, where)
        raw == Long::class.javaPrimitiveType || raw == Long::class.javaObjectType -> num().toLong()
        raw == Int::class.javaPrimitiveType || raw == Int::class.javaObjectType -> num().toInt()
        raw == Double::class.javaPrimitiveType || raw == Double::class.javaObjectType -> num().toDouble()
        raw == Float::class.javaPrimitiveType || raw == Float::class.javaObjectType -> num().toFloat()
        raw == Boolean::class.javaPrimitiveType || raw == Boolean::class.javaObjectType -> value as? Boolean ?: fail(value, t, where)
        raw == Date::class.java -> (value as? Timestamp)?.toDate() ?: fail(value, t, where)
        raw.isEnum -> raw.enumConstants.firstOrNull { (it as Enum<*>).name == value } ?: fail(value, t, where)
        List::class.java.isAssignableFrom(raw) || raw == Collection::class.java || raw == Iterable::class.java ->
            (value as? List<*> ?: fail(value, t, where)).map { fromStored(it, arg(0), where) }
        Map::class.java.isAssignableFrom(raw) ->
            (value as? Map<*, *> ?: fail(value, t, where)).mapValues { fromStored(it.value, arg(1), where) }
        raw.isInstance(value) -> value
        value is Map<*, *> -> mapToObject(value, raw, null)
        else -> fail(value, t, where)
    }
}

/** A Map keeps its entries; any other object contributes its fields (see @DocumentId, @ServerTimestamp). */
@Suppress("UNCHECKED_CAST")
internal fun objectToMap(obj: Any): Map<String, Any?> {
    if (obj is Map<*, *>) return toStored(obj) as Map<String, Any?>
    val out = LinkedHashMap<String, Any?>()
    for (f in fieldsOf(obj.javaClass)) {
        if (f.isAnnotationPresent(DocumentId::class.java)) continue
        val v = f.get(obj)
        out[f.name] = if (v == null && f.isAnnotationPresent(ServerTimestamp::class.java)) FieldValue.serverTimestamp() else toStored(v)
    }
    return out
}

/** Normalises a value to the stored form: Long, Double, String, Boolean, Timestamp, List, Map. */
internal fun toStored(v: Any?): Any? = when (v) {
    null, is String, is Boolean, is Timestamp, is FieldValue, is DocumentReference -> v
    is Byte, is Short, is Int, is Long -> (v as Number).toLong()
    is Number -> v.toDouble()
    is Date -> Timestamp(v)
    is Enum<*> -> v.name
    is Map<*, *> -> v.entries.associateTo(LinkedHashMap()) { it.key.toString() to toStored(it.value) }
    is Iterable<*> -> v.map(::toStored)
    is Array<*> -> v.map(::toStored)
    else -> objectToMap(v)
}
