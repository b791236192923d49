/*
 * Mirrors the banner ad's load outcome into a Compose state: true once an ad loads, false after
 * any reported error.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState

import com.adivery.sdk.AdiveryAdListener

class PrivolinBannerAdListener(
    private val isAdLoaded: MutableState<Boolean>
) : AdiveryAdListener() {
    override fun onAdLoaded() {
        isAdLoaded.value = true
    }

    override fun onError(reason: String) {
        isAdLoaded.value = false
    }
}
