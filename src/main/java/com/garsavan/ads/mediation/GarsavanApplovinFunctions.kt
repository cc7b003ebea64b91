/*
 * Public type for AppLovin helpers; it declares no members.
 */
package com.garsavan.ads.mediation

public interface GarsavanApplovinFunctions
