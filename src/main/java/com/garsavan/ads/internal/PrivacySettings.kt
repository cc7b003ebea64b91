/*
 * Internal implementation of the member-less privacy settings interface.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanPrivacySettings

internal class PrivacySettings : GarsavanPrivacySettings
