/*
 * Launches MainActivity signed out against the client's default backend and checks the first
 * screen. A separate test checks that an App Check debug token passed as an intent extra ends up
 * in Firebase's debug token store.
 */
package com.example

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.assertIsEnabled
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts MainActivity and prints what its first screen shows (the README's start command). */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val signedOutOnline = SignedOutOnlineRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnSignInScreen() {
        compose.waitForIdle()
        // Prints the unmerged semantics tree to standard output for inspection; nothing asserts on
        // it.
        println(compose.onRoot(useUnmergedTree = true).printToString())
        compose.onNodeWithTag("auth_sign_in_button").assertIsEnabled()
    }

    /**
     * Launches a second activity of its own carrying the extra; use closes that scenario
     * afterwards.
     */
    @Test fun debugTokenExtraIsStoredForAppCheck() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = Intent(context, MainActivity::class.java).putExtra("FIREBASE_APPCHECK_DEBUG_TOKEN", "local-debug-token")
        ActivityScenario.launch<MainActivity>(intent).use {
            // The store name is the fixed prefix plus this FirebaseApp's persistence key, and the
            // token is read back under the DEBUG_SECRET key.
            val store = "com.google.firebase.appcheck.debug.store." + FirebaseApp.getInstance().persistenceKey
            val prefs = context.getSharedPreferences(store, Context.MODE_PRIVATE)
            assertEquals("local-debug-token", prefs.getString("com.google.firebase.appcheck.debug.DEBUG_SECRET", null))
        }
    }
}
