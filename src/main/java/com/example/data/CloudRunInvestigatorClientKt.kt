/*
 * Holds the log tag constant private to this file.
 */
package com.example.data

private const val TAG = "CloudRunClient"
