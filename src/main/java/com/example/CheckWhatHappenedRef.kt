/*
 * Function object that passes an Incident unchanged to the view model's checkWhatHappened method.
 */
package com.example

import com.example.data.Incident
import com.example.viewmodel.EdgeOpsViewModel

internal class CheckWhatHappenedRef(private val viewModel: EdgeOpsViewModel) : (Incident) -> Unit {
    override fun invoke(incident: Incident) = viewModel.checkWhatHappened(incident)
}
