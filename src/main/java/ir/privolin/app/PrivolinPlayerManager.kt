/*
 * Holds one process-wide ExoPlayer, its MediaSession, an API client and a disk cache, each built
 * lazily. Playback reads go through a cache data source that serves stored bytes first and
 * otherwise fetches through a chunked HTTP source on the API client's OkHttp client, writing what
 * it fetches into the cache. Entries are keyed by song id, so the removal methods can delete what
 * playback stored. Methods synchronize on the object, so concurrent first calls build one instance
 * of each.
 */
package ir.privolin.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import java.io.File

object PrivolinPlayerManager {
    var exoPlayer: ExoPlayer? = null
    var mediaSession: MediaSession? = null
    var apiClient: PrivolinApiClient? = null
    
    /**
     * Kept for the process, because a cache directory accepts only one SimpleCache instance at a
     * time; callers must go through getSimpleCache.
     */
    private var simpleCache: SimpleCache? = null

    const val NOTIFICATION_ID = 2026
    const val NOTIFICATION_CHANNEL_ID = "privolin_playback_channel"

    /**
     * Shared by the cache key factory and by removal, so changing this format leaves earlier
     * entries unreachable. Example: song 42 gives "privolin_track_v2_42".
     */
    fun cacheKeyForSong(songId: Int): String = "privolin_track_v2_$songId"

    @Synchronized
    fun getSimpleCache(context: Context): SimpleCache {
        return simpleCache ?: run {
            val cacheDir = File(context.filesDir, "privolin_exo_cache_v2")
            cacheDir.mkdirs()
            // .nomedia keeps the media scanner from indexing cached audio.
            File(cacheDir, ".nomedia").createNewFile()
            val databaseProvider = StandaloneDatabaseProvider(context.applicationContext)
            // NoOpCacheEvictor never deletes on its own, so tracks stay until removed below.
            SimpleCache(cacheDir, NoOpCacheEvictor(), databaseProvider).also { simpleCache = it }
        }
    }

    @Synchronized
    fun removeCachedTrack(context: Context, songId: Int) {
        // Failures are swallowed, so an uncached id or an I/O error returns silently.
        try {
            getSimpleCache(context.applicationContext).removeResource(cacheKeyForSong(songId))
        } catch (e: Exception) {}
    }

    @Synchronized
    fun clearAllCachedTracks(context: Context, songIds: List<Int>) {
        try {
            val cache = getSimpleCache(context.applicationContext)
            // Each removal has its own try, so one failing key does not stop the rest.
            songIds.forEach {
                try {
                    cache.removeResource(cacheKeyForSong(it))
                } catch (e: Exception) {}
            }
            // Then every remaining key goes too, including entries keyed by full URI; keys are
            // copied first so removal does not change the set being walked.
            cache.keys.toList().forEach { key ->
                try {
                    cache.removeResource(key)
                } catch (e: Exception) {}
            }
        } catch (e: Exception) {}
    }

    @Synchronized
    fun getOrCreatePlayer(context: Context): ExoPlayer {
        val appCtx = context.applicationContext
        // The client must exist before the player, because the upstream factory reads its
        // okHttpClient.
        if (apiClient == null) apiClient = PrivolinApiClient(appCtx)
        
        if (exoPlayer == null) {
            val cache = getSimpleCache(appCtx)
            
            // URLs that differ only in other query parameters share one entry. Example:
            // "...?id=42&x=1" maps to "privolin_track_v2_42". A missing, non-numeric, zero or
            // negative id falls back to the request key or full URI.
            val cacheKeyFactory = CacheKeyFactory { dataSpec ->
                val songId = dataSpec.uri.getQueryParameter("id")?.toIntOrNull()
                if (songId != null && songId > 0) {
                    cacheKeyForSong(songId)
                } else {
                    dataSpec.key ?: dataSpec.uri.toString()
                }
            }

            val chunkedUpstreamFactory = PrivolinChunkedHttpDataSource.Factory(apiClient!!.okHttpClient)

            // Cached data is split into files of at most 256 * 1024 = 262144 bytes.
            val cacheSinkFactory = CacheDataSink.Factory()
                .setCache(cache)
                .setFragmentSize(256 * 1024L)

            // FLAG_IGNORE_CACHE_ON_ERROR falls back to the network when a cache read fails.
            val cacheDataSourceFactory = CacheDataSource.Factory()
                .setCache(cache)
                .setCacheKeyFactory(cacheKeyFactory)
                .setUpstreamDataSourceFactory(chunkedUpstreamFactory)
                .setCacheWriteDataSinkFactory(cacheSinkFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

            // The player buffers 15 to 30 s, starts after 1.5 s, and resumes after a stall at 3 s;
            // these time limits win over the 524288-byte target.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 30000, 1500, 3000)
                .setTargetBufferBytes(512 * 1024)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()

            val audioAttr = AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build()

            // Passing true lets the player handle audio focus. It pauses when output becomes noisy
            // and holds wake and Wi-Fi locks while streaming.
            exoPlayer = ExoPlayer.Builder(appCtx)
                .setMediaSourceFactory(DefaultMediaSourceFactory(cacheDataSourceFactory))
                .setLoadControl(loadControl)
                .setAudioAttributes(audioAttr, true)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build()
        }
        
        if (mediaSession == null) {
            val sessionIntent = Intent(appCtx, MainActivity::class.java).apply {
                // These flags reuse a running MainActivity rather than stacking a new one.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            val pendingIntent = PendingIntent.getActivity(
                appCtx,
                0,
                sessionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            mediaSession = MediaSession.Builder(appCtx, exoPlayer!!)
                .setSessionActivity(pendingIntent)
                .build()
        }
        
        return exoPlayer!!
    }
}
