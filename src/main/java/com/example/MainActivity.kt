/*
 * Sets up and shows the app's screen: each onCreate runs App Check setup with the launching
 * intent, ensures the notification channel, draws behind transparent light-styled system bars,
 * then shows the App composable.
 */
package com.example

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.firebase.configureAppCheck
import com.example.notifications.EdgeOpsNotificationHelper

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialize Firebase App Check
        configureAppCheck(this, intent)
        EdgeOpsNotificationHelper.ensureChannel(this)
        // Enable edge-to-edge
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        // Content is set last, so the setup above has already run.
        setContent {
            App()
        }
    }
}
