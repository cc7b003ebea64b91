/*
 * Base for a mediation ad: subclasses start the SDK load and report its outcome through
 * onLoadResult, which resumes the coroutine suspended in load. The floors set by updateBidFloor
 * are read by subclasses when a load starts.
 */
package com.garsavan.ads.internal.adapter

import android.app.Activity
import com.garsavan.ads.GarsavanAdInternal
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * One mediation ad instance of one ad unit, loaded with the bid floors last given.
 */
internal abstract class FullscreenAd(override val adUnitId: String) : GarsavanAdInternal {
    final override var bidFloor: Double = 0.0
        private set
    final override var overrideBidFloor: Double? = null
        private set

    private val pendingLoad = AtomicReference<CancellableContinuation<Boolean>?>(null)

    fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    abstract fun isReady(): Boolean

    abstract fun show(activity: Activity)

    /**
     * Returns true once the mediation SDK fills the ad, false when it fails.
     */
    suspend fun load(): Boolean = suspendCancellableCoroutine { cont ->
        pendingLoad.set(cont)
        // The continuation is stored before the load starts, so a result that arrives
        // synchronously still finds it.
        startLoad()
    }

    protected abstract fun startLoad()

    protected fun onLoadResult(filled: Boolean) {
        // getAndSet clears the slot, so only the first result after a load resumes it; later
        // callbacks find null and do nothing.
        pendingLoad.getAndSet(null)?.resume(filled)
    }
}
