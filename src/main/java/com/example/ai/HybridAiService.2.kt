/*
 * Defines a file-private tag string for labelling log output.
 */
package com.example.ai

private const val TAG = "HybridAiService"
