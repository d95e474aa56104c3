// Stand-in for Firebase App Check: records which provider factory the app installed; issues no tokens; not the real SDK.
package com.google.firebase.appcheck

/** Marker for a source of App Check tokens. */
interface AppCheckProviderFactory

class FirebaseAppCheck private constructor() {
    /** The factory passed to the latest installAppCheckProviderFactory call, or null. */
    @Volatile var installedProviderFactory: AppCheckProviderFactory? = null
        private set

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        installedProviderFactory = factory
    }

    companion object {
        private val instance = FirebaseAppCheck()
        @JvmStatic fun getInstance(): FirebaseAppCheck = instance
    }
}
