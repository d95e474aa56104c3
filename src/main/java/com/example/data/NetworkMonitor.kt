/*
 * Online state of the device from ConnectivityManager: a flow that follows the default network
 * and a one-off check.
 */
package com.example.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Every callback below re-reads the active network with isCurrentlyOnline rather than using its
 * own arguments, so each value sent matches what a one-off check would return.
 */
class NetworkMonitor(context: Context) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Looks only at the active network. With no active network or no capabilities the safe call
     * gives null, and null == true is false, so the answer is offline. Only the INTERNET
     * capability is checked, not whether the connection was validated.
     */
    fun isCurrentlyOnline(): Boolean {
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    fun observeOnlineStatus(): Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { trySend(isCurrentlyOnline()) }
            override fun onLost(network: Network) { trySend(isCurrentlyOnline()) }
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                trySend(isCurrentlyOnline())
            }
        }
        // Sends the current state before registering, so a collector gets a value even if no
        // callback ever fires.
        trySend(isCurrentlyOnline())
        connectivityManager.registerDefaultNetworkCallback(callback)
        // The callback stays registered until the collector cancels. distinctUntilChanged then
        // drops the repeated values that several callbacks for one change produce.
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()
}
