// Stand-in for Cloud Firestore: settings objects of the in-memory store (no disk cache exists); not the real SDK.
package com.google.firebase.firestore

/**
 * Settings carry only a cache choice; unlike the real SDK, persistent cache settings take no size,
 * so all instances compare equal.
 */
interface LocalCacheSettings

class PersistentCacheSettings private constructor() : LocalCacheSettings {
    class Builder {
        fun build(): PersistentCacheSettings = PersistentCacheSettings()
    }
    override fun equals(other: Any?) = other is PersistentCacheSettings
    override fun hashCode() = 1
}

class FirebaseFirestoreSettings private constructor(internal val cacheSettings: LocalCacheSettings?) {
    class Builder {
        private var cache: LocalCacheSettings? = null
        fun setLocalCacheSettings(settings: LocalCacheSettings): Builder = apply { cache = settings }
        fun build(): FirebaseFirestoreSettings = FirebaseFirestoreSettings(cache)
    }
    override fun equals(other: Any?) = other is FirebaseFirestoreSettings && other.cacheSettings == cacheSettings
    override fun hashCode() = cacheSettings.hashCode()
}

fun firestoreSettings(init: FirebaseFirestoreSettings.Builder.() -> Unit): FirebaseFirestoreSettings =
    FirebaseFirestoreSettings.Builder().apply(init).build()

fun persistentCacheSettings(init: PersistentCacheSettings.Builder.() -> Unit): PersistentCacheSettings =
    PersistentCacheSettings.Builder().apply(init).build()
