/*
 * Chooses and installs a Firebase App Check provider at startup, after making sure a default
 * FirebaseApp exists. In debug builds it can copy a token from an Intent extra into the
 * preferences file named from the app's persistence key, then install the debug provider. In
 * release builds it looks up a string resource by name and installs the reCAPTCHA provider with
 * it. Failures are only logged, and exceptions are caught rather than passed to the caller.
 */
package com.example.firebase

import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.BuildConfig
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory
import com.google.firebase.appcheck.recaptcha.RecaptchaAppCheckProviderFactory

private const val DEBUG_STORE_PREFIX = "com.google.firebase.appcheck.debug.store."
private const val DEBUG_SECRET_KEY = "com.google.firebase.appcheck.debug.DEBUG_SECRET"
private const val DEBUG_TOKEN_EXTRA = "FIREBASE_APPCHECK_DEBUG_TOKEN"
/**
 * This is a resource name, not an id, so it is resolved at runtime and may be missing from the
 * package.
 */
private const val RECAPTCHA_SITE_KEY_RES = "recaptcha_site_key"
private const val TAG = "AppCheckInit"

/**
 * Initializes Firebase App Check during app startup.
 */
fun configureAppCheck(context: Context, intent: Intent?) {
    try {
        // Ensures FirebaseApp is initialized before accessing FirebaseAppCheck
        if (FirebaseApp.getApps(context).isEmpty()) {
            // Skipped when any app already exists, so calling this function again does not try a
            // second default initialization.
            FirebaseApp.initializeApp(context)
        }

        if (BuildConfig.DEBUG) {
            // --- Debug Build Scenario ---
            val debugToken = intent?.getStringExtra(DEBUG_TOKEN_EXTRA)
            // A null intent, a missing extra and an empty string all skip the write and leave any
            // earlier stored secret in place; the debug provider is still installed afterwards.
            if (!debugToken.isNullOrEmpty()) {
                // The file name depends on the default app's persistence key, which is why the
                // default app has to exist before this point.
                val namespace = FirebaseApp.getInstance().persistenceKey
                val prefsName = "$DEBUG_STORE_PREFIX$namespace"
                val sharedPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                
                // Persist the DEBUG_SECRET synchronously.
                sharedPrefs.edit().putString(DEBUG_SECRET_KEY, debugToken).commit()
                Log.d(TAG, "App Check debug secret configured successfully.")
            } else {
                Log.w(TAG, "No debug token found in Intent extra.")
            }

            // Install Debug provider so the token can be used in the application runtime
            FirebaseAppCheck.getInstance().installAppCheckProviderFactory(
                DebugAppCheckProviderFactory.getInstance()
            )
            Log.d(TAG, "DebugAppCheckProviderFactory installed.")
        } else {
            // --- Release Build Scenario ---
            // Looks up the site key string resource by name.
            val resourceId = context.resources.getIdentifier(
                RECAPTCHA_SITE_KEY_RES,
                "string",
                context.packageName
            )

            // getIdentifier returns 0 when the package has no string resource with this name.
            if (resourceId != 0) {
                val siteKey = context.getString(resourceId)
                // A value of only whitespace counts as blank, so no provider is installed here.
                if (siteKey.isNotBlank()) {
                    FirebaseAppCheck.getInstance().installAppCheckProviderFactory(
                        RecaptchaAppCheckProviderFactory.getInstance(siteKey)
                    )
                    Log.d(TAG, "RecaptchaAppCheckProviderFactory installed.")
                } else {
                    Log.e(TAG, "recaptcha_site_key resource string is blank.")
                }
            } else {
                Log.e(TAG, "recaptcha_site_key string resource not found in package.")
            }
        }
    } catch (ex: Exception) {
        // Catching Exception keeps setup failures from crashing startup; a provider installed
        // before the failure stays installed.
        Log.e(TAG, "Failed to initialize Firebase App Check", ex)
    }
}
