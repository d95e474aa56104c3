/*
 * Function object forwarding its three strings, in the same order, to the view model's
 * connectMcpServer.
 */
package com.example

import com.example.viewmodel.EdgeOpsViewModel

internal class ConnectMcpServerRef(private val viewModel: EdgeOpsViewModel) : (String, String, String) -> Unit {
    override fun invoke(name: String, endpointUrl: String, declaredToolsCsv: String) = viewModel.connectMcpServer(name, endpointUrl, declaredToolsCsv)
}
