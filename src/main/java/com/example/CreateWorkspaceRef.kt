/*
 * Function object that forwards one string to the view model's createWorkspaceAndEnter.
 */
package com.example

import com.example.viewmodel.EdgeOpsViewModel

internal class CreateWorkspaceRef(private val viewModel: EdgeOpsViewModel) : (String) -> Unit {
    override fun invoke(orgName: String) = viewModel.createWorkspaceAndEnter(orgName)
}
