// Stand-in for Firebase App Check: the debug provider factory (a plain singleton marker); not the real SDK.
package com.google.firebase.appcheck.debug

import com.google.firebase.appcheck.AppCheckProviderFactory

class DebugAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
    companion object {
        private val instance = DebugAppCheckProviderFactory()
        @JvmStatic fun getInstance(): DebugAppCheckProviderFactory = instance
    }
}
