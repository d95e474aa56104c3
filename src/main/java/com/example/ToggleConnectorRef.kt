/*
 * Function object forwarding a Connector and a Boolean, in that order, to the view model's
 * toggleConnector.
 */
package com.example

import com.example.data.Connector
import com.example.viewmodel.EdgeOpsViewModel

internal class ToggleConnectorRef(private val viewModel: EdgeOpsViewModel) : (Connector, Boolean) -> Unit {
    override fun invoke(connector: Connector, enabled: Boolean) = viewModel.toggleConnector(connector, enabled)
}
