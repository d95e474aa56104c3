// Stand-in for ML Kit GenAI: model download states; not the real SDK.
package com.google.mlkit.genai.common

/** State of a GenAI feature download. */
sealed class DownloadStatus {
    class DownloadStarted(val bytesToDownload: Long) : DownloadStatus()
    class DownloadProgress(val totalBytesDownloaded: Long) : DownloadStatus()
    object DownloadCompleted : DownloadStatus()
    class DownloadFailed(val e: GenAiException) : DownloadStatus()
}
