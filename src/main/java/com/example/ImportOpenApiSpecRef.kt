/*
 * Function object that passes one string straight to the view model's importOpenApiSpec.
 */
package com.example

import com.example.viewmodel.EdgeOpsViewModel

internal class ImportOpenApiSpecRef(private val viewModel: EdgeOpsViewModel) : (String) -> Unit {
    override fun invoke(rawJson: String) = viewModel.importOpenApiSpec(rawJson)
}
