package com.example

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.example.viewmodel.EdgeOpsViewModel
import com.sun.net.httpserver.HttpServer
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import java.io.File
import java.net.ServerSocket
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs before MainActivity starts: signed out, the device's network has internet, and the app's
 * backend setting points at [backendUrl] on this machine (none: the client's default).
 */
open class SignedOutOnlineRule(private val backendUrl: String? = null) : ExternalResource() {
    override fun before() {
        Firebase.auth.signOut()
        if (backendUrl != null) System.setProperty("edgeops.backendUrl", backendUrl)
        else System.clearProperty("edgeops.backendUrl")
        val cm = ApplicationProvider.getApplicationContext<Context>()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    override fun after() { System.clearProperty("edgeops.backendUrl") }
}

/** As [SignedOutOnlineRule], with the backend replacement server serving [sampleWorkspace] on a free port. */
class SampleBackendRule(val port: Int = freePort()) : SignedOutOnlineRule("http://127.0.0.1:$port") {
    lateinit var server: HttpServer

    override fun before() {
        server = BackendServer.start(port, sampleWorkspace)
        super.before()
    }

    override fun after() {
        server.stop(0)
        super.after()
    }
}

fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** The sample Slack workspace that the backend replacement server serves. */
val sampleWorkspace = File("stubs/backend/workspace.json")

typealias AppRule = AndroidComposeTestRule<*, out ComponentActivity>

/**
 * Waits up to 15 s of real time, as the backend server and Firestore's tasks run on other
 * threads while Robolectric's clock only moves when the main looper idles.
 */
fun AppRule.awaitTrue(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "Condition still not met after 15 s" }
        Thread.sleep(50)
    }
}

fun AppRule.waitForTag(tag: String) =
    awaitTrue { onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.waitForText(text: String) =
    awaitTrue { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Taps the sign-in button on AuthScreen, as a user does on the app's first screen. */
fun AppRule.signIn() {
    onNodeWithTag("auth_sign_in_button").performScrollTo().performClick()
    awaitTrue { Firebase.auth.currentUser != null }
}

/** The per-user view model that MainActivity built for the signed-in user. */
fun AppRule.appViewModel(): EdgeOpsViewModel =
    ViewModelProvider(activity)[Firebase.auth.currentUser!!.uid, EdgeOpsViewModel::class.java]

/**
 * Robolectric's device has no credential service, so the framework's CredentialManager never
 * answers; here clearing the saved credential state succeeds, as on a device with nothing saved.
 */
@Implements(value = android.credentials.CredentialManager::class, minSdk = 34)
class FrameworkCredentialManagerShadow {
    @Implementation
    fun clearCredentialState(
        request: android.credentials.ClearCredentialStateRequest,
        cancellationSignal: android.os.CancellationSignal?,
        executor: java.util.concurrent.Executor,
        callback: android.os.OutcomeReceiver<Void, android.credentials.ClearCredentialStateException>
    ) = executor.execute { callback.onResult(null) }
}
