/*
 * Function object that passes an Incident unchanged to the view model's rerunLocalTriage method.
 */
package com.example

import com.example.data.Incident
import com.example.viewmodel.EdgeOpsViewModel

internal class RerunLocalTriageRef(private val viewModel: EdgeOpsViewModel) : (Incident) -> Unit {
    override fun invoke(incident: Incident) = viewModel.rerunLocalTriage(incident)
}
