package ir.privolin.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class PrivolinPlaybackService : MediaSessionService() {

    override fun onCreate() {
        super.onCreate()
        
        // ایجاد کانال نوتیفیکیشن پخش
        ensureNotificationChannel()
        
        // ایجاد یا واکشی پلیر و سشن اصلی
        PrivolinPlayerManager.getOrCreatePlayer(applicationContext)
        
        // اطمینان از اینکه مدیا سشن که تازه ساخته یا کش شده، به لیست سشن‌های مفید سرویس متصل است
        val currentSession = PrivolinPlayerManager.mediaSession
        // The session may already be attached when the cached player is reused, so it is not added
        // twice.
        if (currentSession != null && !sessions.contains(currentSession)) {
            addSession(currentSession)
        }

        // تنظیم ارائه‌دهنده نوتیفیکیشن پخش روی کانال اختصاصی
        val notificationProvider = DefaultMediaNotificationProvider.Builder(applicationContext)
            .setChannelId(PrivolinPlayerManager.NOTIFICATION_CHANNEL_ID)
            .setNotificationId(PrivolinPlayerManager.NOTIFICATION_ID)
            .build()
        
        // The channel id here must match the one created in ensureNotificationChannel.
        setMediaNotificationProvider(notificationProvider)
    }
    
    private fun ensureNotificationChannel() {
        // Notification channels exist only from API 26 onward. Older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = manager.getNotificationChannel(PrivolinPlayerManager.NOTIFICATION_CHANNEL_ID)
            if (channel == null) {
                // Low importance shows the playback controller without sound.
                val newChannel = NotificationChannel(
                    PrivolinPlayerManager.NOTIFICATION_CHANNEL_ID,
                    "پخش موسیقی ملووین (Privolin)",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "نمایش کنترلر پخش موسیقی ملووین در نوار وضعیت و صفحه قفل"
                    setShowBadge(false)
                }
                manager.createNotificationChannel(newChannel)
            }
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        // حتی اگر کلاینت تازه متصل شد، تضمین دهیم که سشن و پلیر از قبل ایجاد شده‌اند
        PrivolinPlayerManager.getOrCreatePlayer(applicationContext)
        // A null session here rejects the connecting controller.
        return PrivolinPlayerManager.mediaSession
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = PrivolinPlayerManager.exoPlayer
        // در صورتی که موسیقی در حال پخش باشد یا playWhenReady فعال باشد، سرویس را نابود نکن و در پس‌زمینه باقی بماند
        if (player == null || (!player.isPlaying && !player.playWhenReady)) {
            stopSelf()
        }
    }
}
