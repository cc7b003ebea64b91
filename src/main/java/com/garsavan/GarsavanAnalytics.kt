/*
 * Declares the analytics entry point apps use to log named events with parameters.
 */
package com.garsavan

/**
 * Sends the app's own events to the Garsavan gateway.
 */
public interface GarsavanAnalytics {
    public fun logEvent(eventName: String, parameters: Map<String, Any?> = emptyMap())
}
