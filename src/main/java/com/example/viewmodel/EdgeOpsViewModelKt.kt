/*
 * Declares the view model's shared constants: a log tag and a five-second stop timeout in milliseconds.
 */
package com.example.viewmodel

internal const val TAG = "EdgeOpsViewModel"

internal const val STOP_TIMEOUT_MS = 5000L
