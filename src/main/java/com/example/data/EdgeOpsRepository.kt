/*
 * Declares a private log tag constant, visible only within this file.
 */
package com.example.data

private const val REPO_TAG = "EdgeOpsRepository"
