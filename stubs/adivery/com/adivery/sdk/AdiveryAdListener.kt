// Stand-in for the Adivery ad SDK: the banner listener the app implements (PrivolinBannerAdListener).
package com.adivery.sdk

open class AdiveryAdListener {
    open fun onAdLoaded() {}

    open fun onError(reason: String) {}
}
