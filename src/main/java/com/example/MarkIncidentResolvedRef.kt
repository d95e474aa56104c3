/*
 * Function object forwarding an Incident and a string, in that order, to the view model's
 * markIncidentResolved.
 */
package com.example

import com.example.data.Incident
import com.example.viewmodel.EdgeOpsViewModel

internal class MarkIncidentResolvedRef(private val viewModel: EdgeOpsViewModel) : (Incident, String) -> Unit {
    override fun invoke(incident: Incident, replyNote: String) = viewModel.markIncidentResolved(incident, replyNote)
}
