/*
 * Function object forwarding an Incident and a Boolean, in that order, to the view model's
 * toggleNoiseStatus.
 */
package com.example

import com.example.data.Incident
import com.example.viewmodel.EdgeOpsViewModel

internal class ToggleNoiseStatusRef(private val viewModel: EdgeOpsViewModel) : (Incident, Boolean) -> Unit {
    override fun invoke(incident: Incident, markAsNoise: Boolean) = viewModel.toggleNoiseStatus(incident, markAsNoise)
}
