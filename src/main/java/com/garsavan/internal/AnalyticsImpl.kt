/*
 * Hands each app event to the event repository on a new coroutine in scope, so logEvent returns
 * without waiting for the repository.
 */
package com.garsavan.internal

import com.garsavan.GarsavanAnalytics
import com.garsavan.internal.repository.EventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AnalyticsImpl(
    private val scope: CoroutineScope,
    private val eventRepository: EventRepository,
) : GarsavanAnalytics {

    override fun logEvent(eventName: String, parameters: Map<String, Any?>) {
        scope.launch { eventRepository.logEvent(eventName, parameters) }
    }
}
