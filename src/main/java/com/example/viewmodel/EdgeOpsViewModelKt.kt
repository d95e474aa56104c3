/*
 * Declares file-private constants: a log tag and a five-second stop timeout in milliseconds.
 */
package com.example.viewmodel

private const val TAG = "EdgeOpsViewModel"

private const val STOP_TIMEOUT_MS = 5000L
