/*
 * Drives the connections screen and the view model's connector actions against a local backend
 * that SampleBackendRule starts for each test, then reads the outcome back from connectorsState.
 * Each test signs in and first waits for the startup Slack sync to finish, so later state changes
 * are not mixed up with that sync. Connector checks poll with awaitTrue because probes and saves
 * finish on other threads, while rejected input is asserted at once through the snackbar message.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.data.Connector
import com.example.data.UiState
import com.example.viewmodel.EdgeOpsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The connections route: Slack status and channels, MCP servers, OpenAPI import, toggle, delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ConnectionsTest {
    /**
     * Order 0 starts the server and sets the backend URL property before the order 1 rule launches
     * MainActivity, so the app reads that URL from its first frame.
     */
    @get:Rule(order = 0) val backend = SampleBackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits for channels to load and for isSyncingSlack to drop, so a test does not race the sync
     * that starts right after sign-in.
     */
    private fun signedInViewModel(): EdgeOpsViewModel {
        compose.signIn()
        val vm = compose.appViewModel()
        compose.awaitTrue { vm.slackChannels.value.isNotEmpty() && !vm.isSyncingSlack.value }
        return vm
    }

    /**
     * Loading or error states give an empty list, so callers can poll any, none and first without
     * a failed cast.
     */
    private fun EdgeOpsViewModel.connectors(): List<Connector> =
        (connectorsState.value as? UiState.Success)?.data.orEmpty()

    @Test fun connectionsTabShowsSlackWorkspaceAndChannels() {
        val vm = signedInViewModel()
        compose.onNodeWithText("Connections").performClick()
        compose.waitForText("Northwind Payments")
        compose.waitForText("payments-alerts")
        // The refresh starts a new sync, so the assertion waits for isSyncingSlack to drop before
        // reading slackStatus.
        compose.onNodeWithTag("connectors_refresh_slack_button").performClick()
        compose.awaitTrue { !vm.isSyncingSlack.value }
        assertTrue(vm.slackStatus.value is UiState.Success)
    }

    @Test fun connectMcpServerProbesTheEndpoint() {
        val vm = signedInViewModel()
        // The URL points at a backend route that answers GET, and the tool list holds a blank
        // entry and padding; the test expects the blank dropped and names trimmed to fetch_logs
        // and restart.
        vm.connectMcpServer("Status", "http://127.0.0.1:${backend.port}/api/slack/status", "fetch_logs, ,restart")
        compose.awaitTrue { vm.connectors().any { it.name == "Status" } }
        val live = vm.connectors().first { it.name == "Status" }
        assertEquals("Live · HTTP 200" to listOf("fetch_logs", "restart"), live.statusLabel to live.toolNames)
        // freePort closes its socket before returning, so nothing listens here; the connector is
        // still expected to be saved, labelled as registered but offline.
        vm.connectMcpServer("Gone", "http://127.0.0.1:${freePort()}/mcp", "")
        compose.awaitTrue { vm.connectors().any { it.name == "Gone" } }
        assertEquals("Registered · Offline Ready", vm.connectors().first { it.name == "Gone" }.statusLabel)
        // The ftp scheme fails validation before any async work, which is why the snackbar is read
        // without waiting.
        vm.connectMcpServer("Bad", "ftp://x", "")
        assertEquals("Enter a server name and a valid http(s) MCP Server URL.", vm.snackbarMessage.value)
    }

    @Test fun importOpenApiSpecAddsItsOperations() {
        val vm = signedInViewModel()
        // One path with a get that has an operationId and a delete that has none.
        vm.importOpenApiSpec(
            """{"info":{"title":"Orders"},"servers":[{"url":"https://orders.internal"}],
               "paths":{"/orders/{id}":{"get":{"operationId":"getOrder"},"delete":{}}}}"""
        )
        compose.awaitTrue { vm.connectors().any { it.name == "Orders" } }
        val spec = vm.connectors().first { it.name == "Orders" }
        // The test expects the operationId where one is given and, for the delete, a name built
        // from method and path.
        assertEquals(listOf("getOrder", "delete_orders_id_"), spec.toolNames)
        // The connector type and the endpoint are expected from the spec's first servers entry.
        assertEquals("OPENAPI_SPEC" to "https://orders.internal", spec.connectorType to spec.endpointUrl)
    }

    @Test fun invalidOpenApiSpecIsRejected() {
        val vm = signedInViewModel()
        vm.importOpenApiSpec("""{"info":{"title":"No paths"}}""")
        assertEquals("OpenAPI JSON must include a \"paths\" object.", vm.snackbarMessage.value)
        vm.importOpenApiSpec("not json")
        // Only that some message is shown is checked, not its text.
        assertTrue(vm.snackbarMessage.value!!.isNotBlank())
        // Lets any pending save finish, so the empty list proves that neither rejected import
        // added a connector.
        compose.waitForIdle()
        assertTrue(vm.connectors().isEmpty())
    }

    @Test fun toggleAndDeleteAConnector() {
        val vm = signedInViewModel()
        vm.connectMcpServer("Logs", "http://127.0.0.1:${backend.port}/api/slack/status", "fetch_logs")
        compose.awaitTrue { vm.connectors().any { it.name == "Logs" } }
        val logs = vm.connectors().first { it.name == "Logs" }
        vm.toggleConnector(logs, enabled = false)
        // Polls by id, since the list copy taken earlier still reads enabled.
        compose.awaitTrue { vm.connectors().first { it.id == logs.id }.enabled.not() }
        vm.deleteConnector(logs)
        compose.awaitTrue { vm.connectors().none { it.id == logs.id } }
        assertEquals("Removed Logs", vm.snackbarMessage.value)
        // Logs was the only connector added, so after the delete the list is empty.
        assertNull(vm.connectors().firstOrNull())
    }
}
