/*
 * A public marker interface for privacy settings, with no members.
 */
package com.garsavan.ads

public interface GarsavanPrivacySettings
