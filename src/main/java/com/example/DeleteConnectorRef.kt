/*
 * Function object that passes a Connector unchanged to the view model's deleteConnector method.
 */
package com.example

import com.example.data.Connector
import com.example.viewmodel.EdgeOpsViewModel

internal class DeleteConnectorRef(private val viewModel: EdgeOpsViewModel) : (Connector) -> Unit {
    override fun invoke(connector: Connector) = viewModel.deleteConnector(connector)
}
