// Stand-in for the Adivery ad SDK (com.adivery.sdk), which no registry here serves: only the
// members the app calls. No ad ever loads, so every ad path of the app runs the user's action
// directly.
package com.adivery.sdk

import android.app.Application

object Adivery {
    fun configure(application: Application, appId: String) {}

    fun prepareInterstitialAd(application: Application, placementId: String) {}

    fun prepareRewardedAd(application: Application, placementId: String) {}

    /** No ad is ever shown, so the listener is never called. */
    fun addGlobalListener(listener: AdiveryListener) {}

    /** No ad is ever loaded by the stand-in. */
    fun isLoaded(placementId: String): Boolean = false

    fun showAd(placementId: String) {}
}
