package ir.privolin.app

import android.app.Application
import com.adivery.sdk.Adivery
import com.adivery.sdk.AdiveryListener

/**
 * مدیریت تبلیغات ادیوری (Adivery):
 * - تبلیغ تمام‌صفحه (اینترستشال) در میان عملیات عادی کاربر
 * - گیت دانلود اوریجینال با تبلیغ ویدیویی جایزه‌دار + فعال‌سازی ۲۰ دقیقه دانلود VIP بدون تبلیغ
 */
object PrivolinAdManager {

    // --------------------------------------------------------------------------------
    // شناسه‌های اپلیکیشن و جایگاه‌های تبلیغاتی ادیوری
    // --------------------------------------------------------------------------------
    const val APP_ID = "ADIVERY_APP_ID_PLACEHOLDER"
    const val BANNER_PLACEMENT_ID = "ADIVERY_BANNER_PLACEMENT_ID"
    const val INTERSTITIAL_PLACEMENT_ID = "ADIVERY_INTERSTITIAL_PLACEMENT_ID"
    const val REWARDED_PLACEMENT_ID = "ADIVERY_REWARDED_PLACEMENT_ID"
    // --------------------------------------------------------------------------------

    private var isInitialized = false
    
    // زمان انقضای دانلود VIP بدون تبلیغ
    private var vipDownloadExpireTimeMs: Long = 0L
    
    // رقم مدت زمان انقضای دانلود VIP بدون تبلیغ در حافظه (۲۰ دقیقه = ۱۲۰۰٬۰۰۰ میلی‌ثانیه)
    private const val VIP_DOWNLOAD_DURATION_MS = 20 * 60 * 1000L

    /**
     * Only one request of each ad kind can wait at a time. A later request overwrites a callback
     * that has not fired yet.
     */
    private var pendingRewardCallback: ((Boolean) -> Unit)? = null
    private var pendingInterstitialDoneCallback: (() -> Unit)? = null
    
    // شمارنده عملیات کاربر برای جلوگیری از نمایش بیش از حد تبلیغ
    private var manualActionCounter = 0
    /**
     * The counter grows only on online, configured calls and resets only when an interstitial is
     * actually shown. After four actions, the next call that also passes the cooldown and has an
     * ad loaded shows the ad.
     */
    private val ACTIONS_BEFORE_INTERSTITIAL = 4 // دست‌کم ۴ عملیات آنلاین پیش از هر تبلیغ تمام‌صفحه
    private var wasMusicPlayingBeforeAd = false

    // زمان آخرین نمایش تبلیغ تمام‌صفحه
    private var lastInterstitialShownTimeMs: Long = 0L
    /**
     * The last-shown time starts at zero, so the cooldown does not block the first eligible
     * interstitial.
     */
    private const val INTERSTITIAL_COOLDOWN_MS = 5 * 60 * 1000L // 5 minutes cooldown between interstitials

    /**
     * تشخیص اینکه آیا کلید شناسه اپلیکیشن توسط برنامه‌نویس تنظیم شده است یا خیر.
     */
    fun isConfigured(): Boolean {
        // A blank id or one starting with "YOUR_" counts as not configured. Every ad path then
        // runs the user's action directly.
        return APP_ID.isNotBlank() && !APP_ID.startsWith("YOUR_")
    }

    /**
     * آغاز موتور تبلیغاتی ادیوری و پیش‌بارگذاری تبلیغات.
     */
    fun init(app: Application) {
        if (!isInitialized && isConfigured()) {
            // This is set before configuring, so a repeated init call never registers a second
            // global listener.
            isInitialized = true
            Adivery.configure(app, APP_ID)
            
            // پیش‌بارگذاری تبلیغات تمام‌صفحه (اینترستشال)
            if (!INTERSTITIAL_PLACEMENT_ID.startsWith("YOUR_")) {
                Adivery.prepareInterstitialAd(app, INTERSTITIAL_PLACEMENT_ID)
            }
            
            // پیش‌بارگذاری تبلیغات ویدیویی جایزه‌دار برای گیرندگی فایل اریجینال
            if (!REWARDED_PLACEMENT_ID.startsWith("YOUR_")) {
                Adivery.prepareRewardedAd(app, REWARDED_PLACEMENT_ID)
            }

            Adivery.addGlobalListener(object : AdiveryListener() {
                override fun onInterstitialAdClosed(placementId: String) {
                    if (placementId == INTERSTITIAL_PLACEMENT_ID) {
                        // The callback is cleared before it runs, so it can queue a new ad without
                        // that ad's callback being wiped afterwards.
                        val callback = pendingInterstitialDoneCallback
                        pendingInterstitialDoneCallback = null
                        if (callback != null) {
                            callback()
                        } else {
                            // Music resumes here only when no callback was queued. Callbacks that
                            // paused music resume it themselves.
                            if (wasMusicPlayingBeforeAd) {
                                wasMusicPlayingBeforeAd = false
                                PrivolinPlayerManager.exoPlayer?.play()
                            }
                        }
                    }
                }

                override fun onRewardedAdClosed(placementId: String, isRewarded: Boolean) {
                    if (placementId == REWARDED_PLACEMENT_ID) {
                        // Music resumes whether or not the reward was earned.
                        if (wasMusicPlayingBeforeAd) {
                            wasMusicPlayingBeforeAd = false
                            PrivolinPlayerManager.exoPlayer?.play()
                        }
                        // The pass is set before the callback runs, so the callback already sees
                        // hasActiveVipDownloadPass() as true.
                        if (isRewarded) {
                            // فعال‌سازی VIP رایگان ۲۰ دقیقه‌ای به دلیل مشاهده کامل تبلیغ
                            vipDownloadExpireTimeMs = System.currentTimeMillis() + VIP_DOWNLOAD_DURATION_MS
                        }
                        val callback = pendingRewardCallback
                        pendingRewardCallback = null
                        callback?.invoke(isRewarded)
                    }
                }
            })
        }
    }

    /**
     * بررسی می‌کند آیا کاربر در حال حاضر در بازه ۲۰ دقیقه‌ای پس از دیدن تبلیغ ویدیویی کامل، حالت دانلود VIP بدون تبلیغ فعال است یا خیر.
     */
    fun hasActiveVipDownloadPass(): Boolean {
        return System.currentTimeMillis() < vipDownloadExpireTimeMs
    }

    /**
     * محاسبه دقایق باقی‌مانده دانلود VIP (گرد شده به بالا، یا ۰ پس از انقضا)
     */
    fun getRemainingVipMinutes(): Int {
        val remainingMs = vipDownloadExpireTimeMs - System.currentTimeMillis()
        // Whole minutes plus one: 90,000 ms left gives 1 + 1 = 2. Any positive remainder reports
        // at least 1.
        return if (remainingMs > 0) (remainingMs / 60000L).toInt() + 1 else 0
    }

    /**
     * نمایش تبلیغ تمام‌صفحه در میان عملیات عادی کاربر.
     * تبلیغ فقط وقتی نمایش داده می‌شود که دست‌کم ۴ عملیات ثبت شده، ۵ دقیقه از تبلیغ قبلی گذشته و تبلیغ لود شده باشد؛
     * در غیر این صورت onProceed بلافاصله اجرا می‌شود.
     */
    fun runWithSmartInterstitial(isOnline: Boolean, onProceed: () -> Unit) {
        // Offline or unconfigured calls skip the action counter entirely.
        if (!isOnline || !isConfigured() || INTERSTITIAL_PLACEMENT_ID.startsWith("YOUR_")) {
            onProceed()
            return
        }
        
        manualActionCounter++
        val currentTime = System.currentTimeMillis()
        val isCooldownExpired = currentTime - lastInterstitialShownTimeMs >= INTERSTITIAL_COOLDOWN_MS
        
        if (manualActionCounter >= ACTIONS_BEFORE_INTERSTITIAL && isCooldownExpired && Adivery.isLoaded(INTERSTITIAL_PLACEMENT_ID)) {
            manualActionCounter = 0
            lastInterstitialShownTimeMs = currentTime
            val player = PrivolinPlayerManager.exoPlayer
            wasMusicPlayingBeforeAd = player?.isPlaying == true
            if (wasMusicPlayingBeforeAd) {
                player?.pause()
            }
            // Here onProceed runs from the close listener, not immediately, after the music resumes.
            pendingInterstitialDoneCallback = {
                if (wasMusicPlayingBeforeAd) {
                    wasMusicPlayingBeforeAd = false
                    player?.play()
                }
                onProceed()
            }
            Adivery.showAd(INTERSTITIAL_PLACEMENT_ID)
        } else {
            onProceed()
        }
    }

    /**
     * مدیریت هنگام کلیک روی دکمه دانلود آثار اورجینال:
     * ۱. اگر اینترنت نداشت یا ادیوری تنظیم نشده بود، دانلود فوراً آغاز می‌شود.
     * ۲. اگر کاربر VIP فعال (مشاهده تبلیغ در ۲۰ دقیقه گذشته) داشت، تبلیغی پخش نمی‌کنیم.
     * ۳. اگر تبلیغ ویدیویی جایزه‌دار لود شده باشد، پخش شده و دانلود به مشاهده کامل آن گره می‌خورد.
     * ۴. وگرنه اگر تبلیغ تمام‌صفحه لود شده باشد، پس از بسته شدن آن دانلود آغاز می‌شود.
     * ۵. در غیر این صورت دانلود مستقیم آغاز می‌شود.
     */
    fun runForOfficialDownload(
        isOnline: Boolean,
        onShowToast: (String, Boolean) -> Unit,
        onStartDownload: () -> Unit
    ) {
        if (!isOnline || !isConfigured()) {
            onStartDownload() // دانلود مستقیم در حالت آفلاین یا بدون تنظیم ادیوری
            return
        }

        // بررسی اعتبار VIP فعال - اگر هست نمایش تبلیغ را لغو می‌کند
        if (hasActiveVipDownloadPass()) {
            onShowToast("دانلود VIP فعال است (${getRemainingVipMinutes()} دقیقه باقی‌مانده بدون تبلیغ)", false)
            onStartDownload()
            return
        }

        val player = PrivolinPlayerManager.exoPlayer
        
        // اولویت ۱: تبلیغ ویدیویی جایزه‌دار ریوارد برای دانلود (۲۰ دقیقه دانلود بدون تبلیغ)
        if (!REWARDED_PLACEMENT_ID.startsWith("YOUR_") && Adivery.isLoaded(REWARDED_PLACEMENT_ID)) {
            wasMusicPlayingBeforeAd = player?.isPlaying == true
            if (wasMusicPlayingBeforeAd) {
                player?.pause()
            }

            onShowToast("پس از تماشای تیزر کوتاه، دانلود اورجینال + ۲۰ دقیقه دانلود VIP فعال می‌شود", false)
            
            // A skipped video shows an error toast and does not start the download.
            pendingRewardCallback = { isSuccessRewarded ->
                if (isSuccessRewarded) {
                    onStartDownload()
                } else {
                    onShowToast("برای دریافت فایل اورجینال، لطفاً تیزر را تا انتها مشاهده کنید", true)
                }
            }
            
            Adivery.showAd(REWARDED_PLACEMENT_ID)
            return
        }

        // اولویت ۲: تبلیغ تمام‌صفحه (اینترستشال) در صورت لود نبودن تبلیغ ریوارد
        if (!INTERSTITIAL_PLACEMENT_ID.startsWith("YOUR_") && Adivery.isLoaded(INTERSTITIAL_PLACEMENT_ID)) {
            wasMusicPlayingBeforeAd = player?.isPlaying == true
            if (wasMusicPlayingBeforeAd) {
                player?.pause()
            }
            // A download-gate interstitial also restarts the cooldown used by
            // runWithSmartInterstitial, but it does not reset that method's action counter.
            lastInterstitialShownTimeMs = System.currentTimeMillis()
            // This callback resumes music itself, because the global close listener skips resuming
            // when a callback is queued.
            pendingInterstitialDoneCallback = {
                if (wasMusicPlayingBeforeAd) {
                    wasMusicPlayingBeforeAd = false
                    player?.play()
                }
                onStartDownload()
            }
            Adivery.showAd(INTERSTITIAL_PLACEMENT_ID)
            return
        }

        // اولویت ۳: دانلود مستقیم در صورت لود نشدن هیچ تبلیغی
        onStartDownload()
    }
}
