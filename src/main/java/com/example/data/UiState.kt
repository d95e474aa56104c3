/*
 * Load state of one stream of data shown by the UI: still loading, loaded, or failed with a
 * message for the user.
 */
package com.example.data

sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Success<T>(val data: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}
