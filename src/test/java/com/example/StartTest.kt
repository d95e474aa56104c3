package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.assertIsEnabled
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
        println(compose.onRoot(useUnmergedTree = true).printToString())
        compose.onNodeWithTag("auth_sign_in_button").assertIsEnabled()
    }
}
