/*
 * Forwards each emitted value downstream as the DownloadStatusInterop produced by toInterop.
 */
package com.google.firebase.ai.ondevice

import com.google.firebase.ai.ondevice.interop.DownloadStatusInterop
import com.google.mlkit.genai.common.DownloadStatus as MlKitDownloadStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that maps [MlKitDownloadStatus] to [DownloadStatusInterop].
 */
class GenerativeModelImplDownloadCollector<T>(
    private val collector: FlowCollector<DownloadStatusInterop>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException for any value that is not an ML Kit DownloadStatus,
        // so nothing is emitted for it.
        val interop = (value as MlKitDownloadStatus).toInterop()
        collector.emit(interop)
    }
}
