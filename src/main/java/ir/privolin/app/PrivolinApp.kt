package ir.privolin.app

import android.app.Application

/**
 * onCreate runs before any activity or service, so the ad listener exists before any ad is shown.
 */
class PrivolinApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Initialize Adivery at app start
        PrivolinAdManager.init(this)
    }
}
