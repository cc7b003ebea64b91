/*
 * Lets components register suspend actions that run whenever the observed lifecycle reaches
 * ON_STOP. The observer adds itself in init, and each action is launched as its own coroutine in
 * the external scope, so one slow action does not hold up the others.
 */
package com.garsavan.internal

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs the registered actions in [externalScope] each time the app goes to the background.
 * Must be created on the main thread.
 */
class ApplicationLifecycleObserver(
    private val externalScope: CoroutineScope,
    lifecycle: Lifecycle,
) : LifecycleEventObserver {
    /**
     * Copy-on-write, so actions can be registered while onStateChanged iterates without a
     * concurrent modification error.
     */
    private val backgroundActions = CopyOnWriteArrayList<suspend () -> Unit>()

    init {
        lifecycle.addObserver(this)
    }

    fun onBackground(action: suspend () -> Unit) {
        backgroundActions += action
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_STOP) {
            backgroundActions.forEach { action -> externalScope.launch { action() } }
        }
    }
}
