// Stand-in for the Adivery ad SDK: the banner view. It never loads an ad; loadAd reports an error
// to its listener, so the app keeps the banner hidden.
package com.adivery.sdk

import android.content.Context
import android.widget.FrameLayout

class AdiveryBannerAdView(context: Context) : FrameLayout(context) {
    private var placementId = ""
    private var listener: AdiveryAdListener? = null

    fun setPlacementId(placementId: String) {
        this.placementId = placementId
    }

    fun setBannerAdListener(listener: AdiveryAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        listener?.onError("no ad for $placementId")
    }
}
