/*
 * Forwards each emitted value downstream after converting it with DownloadStatus.fromMlKit.
 */
package com.google.firebase.ai.ondevice

import com.google.mlkit.genai.common.DownloadStatus as MlKitDownloadStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that maps [MlKitDownloadStatus] to [DownloadStatus].
 */
class FirebaseAIOnDeviceDownloadCollector<T>(
    private val collector: FlowCollector<DownloadStatus>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value of any other type fails the cast with ClassCastException.
        collector.emit(DownloadStatus.fromMlKit(value as MlKitDownloadStatus))
    }
}
