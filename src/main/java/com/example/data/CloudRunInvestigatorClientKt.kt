/*
 * Holds the log tag shared by the Cloud Run client's files.
 */
package com.example.data

internal const val TAG = "CloudRunClient"
