// Stand-in for Firebase AI Logic on-device support: model download states and their conversions from ML Kit; not the real SDK.
package com.google.firebase.ai.ondevice

import com.google.firebase.ai.ondevice.interop.DownloadStatusInterop
import com.google.mlkit.genai.common.DownloadStatus as MlKitDownloadStatus

/** State of an on-device model download. */
sealed class DownloadStatus {
    class DownloadStarted(val bytesToDownload: Long) : DownloadStatus()
    class DownloadInProgress(val totalBytesDownloaded: Long) : DownloadStatus()
    object DownloadCompleted : DownloadStatus()
    class DownloadFailed(val exception: Exception) : DownloadStatus()

    companion object {
        fun fromMlKit(status: MlKitDownloadStatus): DownloadStatus = when (status) {
            is MlKitDownloadStatus.DownloadStarted -> DownloadStarted(status.bytesToDownload)
            is MlKitDownloadStatus.DownloadProgress -> DownloadInProgress(status.totalBytesDownloaded)
            is MlKitDownloadStatus.DownloadCompleted -> DownloadCompleted
            is MlKitDownloadStatus.DownloadFailed -> DownloadFailed(status.e)
        }
    }
}

/** Converts an ML Kit download state to the interop form. */
internal fun MlKitDownloadStatus.toInterop(): DownloadStatusInterop = when (this) {
    is MlKitDownloadStatus.DownloadStarted -> DownloadStatusInterop.Started(bytesToDownload)
    is MlKitDownloadStatus.DownloadProgress -> DownloadStatusInterop.InProgress(totalBytesDownloaded)
    is MlKitDownloadStatus.DownloadCompleted -> DownloadStatusInterop.Completed
    is MlKitDownloadStatus.DownloadFailed -> DownloadStatusInterop.Failed(e)
}
