// Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt here): only the members the
// Garsavan SDK calls. Initialization completes asynchronously on the main looper.
package com.applovin.sdk

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.util.Locale

class AppLovinSdk private constructor() {
    val settings = AppLovinSdkSettings()

    fun initializeSdk(listener: SdkInitializationListener) {
        // The country here comes from the device locale, while AppLovin's configuration reports a
        // country code determined by its servers.
        val configuration = AppLovinSdkConfiguration(Locale.getDefault().country)
        Handler(Looper.getMainLooper()).post { listener.onSdkInitialized(configuration) }
    }

    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    companion object {
        private var instance: AppLovinSdk? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AppLovinSdk = instance ?: AppLovinSdk().also { instance = it }
    }
}

class AppLovinSdkConfiguration(val countryCode: String)

class AppLovinSdkSettings {
    val termsAndPrivacyPolicyFlowSettings = AppLovinTermsAndPrivacyPolicyFlowSettings()
}

class AppLovinTermsAndPrivacyPolicyFlowSettings {
    var isEnabled: Boolean = false
    var privacyPolicyUri: Uri? = null
    var termsOfServiceUri: Uri? = null
}
