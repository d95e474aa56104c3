/*
 * Checks the global copilot and the proactive alert raised after the startup Slack sync, against a
 * local backend and with notification permission already granted when MainActivity starts.
 * Notifications are read from Robolectric's shadow NotificationManager, so a test sees what the
 * app posted without a device. Each test first waits until the sync has raised the unread
 * proactive count and no copilot answer is streaming, so message counts taken afterwards are
 * stable.
 */
package com.example

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.data.TriageChatMessage
import com.example.viewmodel.EdgeOpsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The global copilot (badge, sheet, briefing, prompt, test alert) and the proactive alert after a sync. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class CopilotAndAlertsTest {
    @get:Rule(order = 0) val backend = SampleBackendRule()
    /**
     * Runs between the backend rule and the activity rule, so POST_NOTIFICATIONS is held before
     * the app can post anything.
     */
    @get:Rule(order = 1) val notificationsAllowed = object : ExternalResource() {
        override fun before() = shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so every read returns the current list and polling sees new notifications.
     */
    private val notifications
        get() = shadowOf(
            compose.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ).allNotifications

    private fun syncedViewModel(): EdgeOpsViewModel {
        compose.signIn()
        val vm = compose.appViewModel()
        // A nonzero unread count shows that the proactive alert was produced; waiting for
        // streaming to stop keeps later size counts from shifting.
        compose.awaitTrue { vm.unreadProactiveCount.value > 0 && !vm.isGlobalChatStreaming.value }
        return vm
    }

    /**
     * The last message is only the finished answer once streaming has stopped.
     */
    private fun EdgeOpsViewModel.lastAnswer(): TriageChatMessage {
        compose.awaitTrue { !isGlobalChatStreaming.value }
        return globalChatMessages.value.last()
    }

    @Test fun syncPostsAProactiveAlertAndTheBadgeClearsWhenOpened() {
        val vm = syncedViewModel()
        compose.awaitTrue { notifications.isNotEmpty() }
        // android.title is the notification's title extra, which is expected to begin with the
        // sample team name.
        assertTrue(notifications.first().extras.getString("android.title")!!.startsWith("Northwind Payments"))
        compose.onNodeWithTag("global_copilot_fab").performClick()
        // Waiting for the briefing chip shows the sheet is open before the badge count is checked.
        compose.waitForTag("window_briefing_chip")
        assertEquals(0, vm.unreadProactiveCount.value)
    }

    @Test fun windowBriefingComesFromTheBackend() {
        val vm = syncedViewModel()
        compose.onNodeWithTag("global_copilot_fab").performClick()
        // The size is taken before the tap, so growth proves the briefing added a message.
        val before = vm.globalChatMessages.value.size
        compose.onNodeWithTag("window_briefing_chip").performClick()
        compose.awaitTrue { vm.globalChatMessages.value.size > before && !vm.isGlobalChatStreaming.value }
        val briefing = vm.lastAnswer()
        // The message text is passed as the failure text, and an answer still starting with
        // Building is rejected.
        assertTrue(briefing.text, briefing.text.isNotBlank() && !briefing.text.startsWith("Building"))
    }

    @Test fun promptIsAnsweredAndABlankOneIgnored() {
        val vm = syncedViewModel()
        val before = vm.globalChatMessages.value.size
        vm.sendGlobalCopilotPrompt("Northwind Payments", "  ")
        // A whitespace-only prompt is dropped at once, so the count is checked without waiting.
        assertEquals(before, vm.globalChatMessages.value.size)
        vm.sendGlobalCopilotPrompt("Northwind Payments", "What needs me now?")
        // Two more messages: the user's prompt and the answer.
        compose.awaitTrue { vm.globalChatMessages.value.size == before + 2 }
        val answer = vm.lastAnswer()
        assertTrue(!answer.isUser && answer.text.isNotBlank())
    }

    @Test fun testAlertPostsANotification() {
        syncedViewModel()
        compose.onNodeWithTag("global_copilot_fab").performClick()
        // The count before the tap excludes the proactive alert already posted by the sync.
        val before = notifications.size
        compose.onNodeWithTag("test_notification_chip").performClick()
        compose.awaitTrue { notifications.size > before }
    }
}
