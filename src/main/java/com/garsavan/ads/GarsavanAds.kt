/*
 * The public ad interface: load starts loading a format, isReady polls it and show displays it.
 * Each call is gated by whether ads are served, and show returns false when nothing is shown.
 */
package com.garsavan.ads

import android.app.Activity

/**
 * Fullscreen ads. In Holdout, or when preloading is disabled, no ads are served: [load] starts
 * nothing and [isReady] and [show] return false.
 */
public interface GarsavanAds {
    /**
     * Starts continuous loading for [format], with [adUnitId] as the fallback unit; [onLoaded] runs
     * on the main thread once an ad is ready.
     */
    public fun load(format: GarsavanAdFormatType, adUnitId: String, onLoaded: (() -> Unit)? = null)

    public fun isReady(format: GarsavanAdFormatType): Boolean

    /**
     * Shows the loaded ad in [activity], or in the tracked foreground activity when null.
     */
    public fun show(format: GarsavanAdFormatType, activity: Activity? = null): Boolean
}
