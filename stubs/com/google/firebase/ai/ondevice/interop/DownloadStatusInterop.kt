// Stand-in for Firebase AI Logic on-device interop: model download states shared between modules; not the real SDK.
package com.google.firebase.ai.ondevice.interop

/** State of an on-device model download, in interop form. */
sealed class DownloadStatusInterop {
    class Started(val bytesToDownload: Long) : DownloadStatusInterop()
    class InProgress(val totalBytesDownloaded: Long) : DownloadStatusInterop()
    object Completed : DownloadStatusInterop()
    class Failed(val exception: Exception) : DownloadStatusInterop()
}
