/*
 * Picks the production or development backend settings from the app id and supplies the gateway
 * URL, which a device property can replace.
 */
package com.garsavan.internal.initialization

import com.garsavan.BuildConfig
import com.garsavan.internal.util.AndroidHandler

enum class ProdOrDevEnvironment(
    private val gatewayUrl: String,
    val axiomDataset: String,
    val axiomToken: String,
) {
    PROD(BuildConfig.GARSAVAN_GATEWAY_URL_PROD, BuildConfig.AXIOM_DEBUG_DATASET_PROD, BuildConfig.AXIOM_DEBUG_TOKEN_PROD),
    DEV(BuildConfig.GARSAVAN_GATEWAY_URL_DEV, BuildConfig.AXIOM_DEBUG_DATASET_DEV, BuildConfig.AXIOM_DEBUG_TOKEN_DEV);

    /**
     * The gateway URL; the `debug.garsavan.gateway_url` system property overrides it.
     */
    fun provide(appId: String): String =
        AndroidHandler.getAndroidSystemProperty(PROPERTY_GATEWAY_URL).ifEmpty { gatewayUrl }

    /**
     * resolve matches only the literal suffix: "app.dev" gives DEV, while "app-dev" or
     * "app.development" give PROD.
     */
    companion object {
        /**
         * An empty value, as when the property is unset or cannot be read, falls back to the
         * built-in URL.
         */
        private const val PROPERTY_GATEWAY_URL = "debug.garsavan.gateway_url"

        /**
         * Development builds of an app use an app id ending in `.dev`.
         */
        fun resolve(appId: String): ProdOrDevEnvironment = if (appId.endsWith(".dev")) DEV else PROD
    }
}
