package com.raltavel.app.ui

import androidx.compose.runtime.MutableState
import com.raltavel.app.AppGraph
import com.raltavel.app.data.Api

/** Cancels one running bot job, then refreshes the list. */
internal suspend fun joinPanelCancel(
    graph: AppGraph,
    job: Api.Job,
    answer: MutableState<Api.JobsAnswer?>,
) {
    graph.api.botCancel(job.id)
    // The list is refreshed whatever the cancel call returned, since its result is ignored.
    answer.value = graph.api.botJobs()
}
