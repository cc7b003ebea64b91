/*
 * FullscreenAdapterImpl gets every LoadingStrategy method by delegation to the strategy it is
 * given, so its behaviour is that strategy's.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.internal.repository.ConfigRepository
import kotlinx.coroutines.CoroutineScope

internal interface FullscreenAdapter : LoadingStrategy

/**
 * Serves the fullscreen formats through [loadingStrategy].
 */
internal class FullscreenAdapterImpl(
    private val scope: CoroutineScope,
    private val configRepository: ConfigRepository,
    private val adInstanceManager: AdInstanceManager,
    private val loadingStrategy: LoadingStrategy,
) : FullscreenAdapter, LoadingStrategy by loadingStrategy
