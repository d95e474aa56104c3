/*
 * Function object forwarding a Connector and a Boolean, in that order, to the view model's
 * toggleConnector.
 */
package com.example

import com.example.data.Connector
import com.example.viewmodel.EdgeOpsViewModel

internal class ToggleConnectorRef(private val viewModel: EdgeOpsViewModel) : (Connector, Boolean) -> Unit {
    override fun invoke(p1: Connector, p2: Boolean) = viewModel.toggleConnector(p1, p2)
}
