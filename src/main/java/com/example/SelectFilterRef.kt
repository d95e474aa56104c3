/*
 * Function object that hands an InboxFilter unchanged to the view model's selectFilter.
 */
package com.example

import com.example.data.InboxFilter
import com.example.viewmodel.EdgeOpsViewModel

internal class SelectFilterRef(private val viewModel: EdgeOpsViewModel) : (InboxFilter) -> Unit {
    override fun invoke(filter: InboxFilter) = viewModel.selectFilter(filter)
}
