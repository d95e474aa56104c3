/*
 * Checks the path of a signed-in user with no workspace yet: sign-in leads to onboarding, where
 * the user can sign out, create a workspace, recheck Slack or copy the app manifest. The app's
 * backend URL points at a free local port with nothing listening, so backend calls fail until a
 * test starts BackendServer on that same port. FrameworkCredentialManagerShadow lets clearing
 * saved credentials complete under Robolectric. Rule order puts the signed-out state and backend
 * setting in place before the activity launches.
 */
package com.example

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import backend.BackendServer
import com.example.data.UiState
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sign in, sign out and onboarding, from MainActivity; the backend is not running at first. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FrameworkCredentialManagerShadow::class])
class SignInAndOnboardingTest {
    /**
     * freePort closes its socket before returning, so the port is free only at that moment; the
     * same value later serves recheckSlack's server, matching the app's URL.
     */
    private val port = freePort()
    @get:Rule(order = 0) val signedOutOnline = SignedOutOnlineRule("http://127.0.0.1:$port")
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun signInToOnboarding() {
        compose.signIn()
        // The org name field appearing shows sign-in landed on onboarding rather than the inbox.
        compose.waitForTag("onboarding_org_name_input")
    }

    @Test fun signInThenSignOutReturnsToSignIn() {
        signInToOnboarding()
        compose.onNodeWithTag("onboarding_sign_out_button").performClick()
        compose.waitForTag("auth_sign_in_button")
        // Besides the screen change, Firebase itself must have dropped the user.
        assertNull(Firebase.auth.currentUser)
    }

    @Test fun createWorkspaceSavesItAndOpensInbox() {
        signInToOnboarding()
        compose.onNodeWithTag("onboarding_org_name_input").performTextInput("Acme Support")
        compose.onNodeWithTag("onboarding_continue_button").performScrollTo().performClick()
        compose.waitForText("Inbox")
        val vm = compose.appViewModel()
        // Creating the workspace is asynchronous, so the org name is polled; settings must then
        // carry the same org id.
        compose.awaitTrue { vm.organizationState.value?.orgName == "Acme Support" }
        val settings = (vm.settingsUiState.value as UiState.Success).data
        assertEquals(vm.organizationState.value!!.id, settings.orgId)
    }

    @Test fun blankWorkspaceNameIsRejected() {
        signInToOnboarding()
        val vm = compose.appViewModel()
        // Called on the view model directly with a whitespace-only name; the snackbar is read at
        // once, so the rejection must be synchronous and leave organizationState null.
        vm.createWorkspaceAndEnter("   ")
        assertEquals("Enter your workspace name.", vm.snackbarMessage.value)
        compose.waitForText("Enter your workspace name.")
        assertNull(vm.organizationState.value)
    }

    @Test fun recheckSlackFindsTheConnectedWorkspace() {
        signInToOnboarding()
        // Starts the sample workspace on the port the app already uses; the finally block frees it
        // even when a wait below fails.
        val server = BackendServer.start(port, sampleWorkspace)
        try {
            val vm = compose.appViewModel()
            // Lets any sync begun at sign-in settle before the recheck is pressed.
            compose.awaitTrue { !vm.isSyncingSlack.value }
            compose.onNodeWithTag("onboarding_check_slack_button").performScrollTo().performClick()
            compose.awaitTrue {
                (vm.settingsUiState.value as? UiState.Success)?.data?.orgName == "Northwind Payments"
            }
        } finally {
            server.stop(0)
        }
    }

    @Test fun copyManifestPutsItOnTheClipboard() {
        signInToOnboarding()
        compose.onNodeWithTag("onboarding_org_name_input").performTextInput("Acme")
        compose.onNodeWithTag("onboarding_copy_manifest").performScrollTo().performClick()
        // primaryClip!! fails the test when nothing was copied.
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val text = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The text is the failure message; the manifest must include the typed name and the relay
        // request URL prefix.
        assertTrue(text, text.contains("name: EdgeOps (Acme)") && text.contains(SLACK_RELAY_CHECK))
        compose.waitForText("Copied")
    }

    /**
     * Only a prefix ending in "/", so whatever follows it is not checked.
     */
    private companion object { const val SLACK_RELAY_CHECK = "request_url: https://slack-relay.example/webhooks/slack/" }
}
