// Stand-in for the Adivery ad SDK: the global listener the app registers (PrivolinAdManager).
package com.adivery.sdk

open class AdiveryListener {
    open fun onInterstitialAdClosed(placementId: String) {}

    open fun onRewardedAdClosed(placementId: String, isRewarded: Boolean) {}
}
