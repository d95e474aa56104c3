/*
 * Sends a redacted form of the incident to the AI service's streaming triage chat and writes the
 * reply into the bot placeholder message in that incident's detail state. Every update finds the
 * placeholder by botPlaceholderId. Chunks mark it as streaming, while the final reply or an error
 * text marks it done and clears isStreamingChat. Cancellation is rethrown rather than shown as an error.
 */
package com.example.viewmodel

import com.example.ai.LocalPrivacyShield
import com.example.data.Incident
import java.util.concurrent.CancellationException

internal suspend fun EdgeOpsViewModel.sendTriageChatReply(
    incident: Incident,
    occurrenceCount: Int,
    trimmed: String,
    historyForProvider: String,
    botPlaceholderId: String
) {
        try {
            // The provider receives only the scrubbed text and a derived title, never the raw
            // message.
            val redactionResult = LocalPrivacyShield.redactLocally(incident.rawMessage)
            val cleanTitle = LocalPrivacyShield.deriveCleanTitle(incident.title, incident.rawMessage, incident.channel)
            val (finalConsultationResponse, finalProviderName) = aiService.streamTriageChat(
                title = cleanTitle,
                channel = incident.channel,
                scrubbedMessage = redactionResult.scrubbedText,
                occurrenceCount = occurrenceCount,
                trimmed,
                historyForProvider,
                onChunk = { partial, provider ->
                    updateDetailState(incident.id) { s ->
                        val updatedMsgs = s.chatMessages.map {
                            // Each chunk overwrites the placeholder text with the partial value
                            // rather than appending to it, and other messages are left unchanged.
                            if (it.id == botPlaceholderId) {
                                it.copy(text = partial, sourceLabel = provider, isStreaming = true)
                            } else it
                        }
                        s.copy(chatMessages = updatedMsgs)
                    }
                }
            )

            updateDetailState(incident.id) { s ->
                val updatedMsgs = s.chatMessages.map {
                    if (it.id == botPlaceholderId) {
                        it.copy(text = finalConsultationResponse, sourceLabel = finalProviderName, isStreaming = false)
                    } else it
                }
                // isStreamingChat is cleared only here and in the error path, not while chunks arrive.
                s.copy(chatMessages = updatedMsgs, isStreamingChat = false)
            }
        } catch (e: CancellationException) {
            // Propagate cancellation so the coroutine terminates cleanly
            throw e
        } catch (e: Exception) {
            updateDetailState(incident.id) { s ->
                val updatedMsgs = s.chatMessages.map {
                    if (it.id == botPlaceholderId) {
                        // If the exception has no localized message, the text shows "offline"
                        // instead.
                        it.copy(
                            text = "Couldn't complete chat right now (${e.localizedMessage ?: "offline"}).",
                            sourceLabel = "Error",
                            isStreaming = false
                        )
                    } else it
                }
                s.copy(chatMessages = updatedMsgs, isStreamingChat = false)
            }
        }
}
