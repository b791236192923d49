package ir.privolin.app

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import com.google.common.io.ByteStreams
import java.io.IOException
import java.io.InputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * منبع داده HTTP تکه‌ای: فایل صوتی را در تکه‌های ۵۱۲ کیلوبایتی و هر تکه با یک درخواست Range جداگانه از سرور می‌گیرد.
 */
@UnstableApi
class PrivolinChunkedHttpDataSource(
    private val okHttpClient: OkHttpClient
) : BaseDataSource(true) {

    /**
     * Each HTTP request covers at most this many bytes. The inclusive Range end is start +
     * 524,287, for example bytes=0-524287.
     */
    private val chunkStepBytes = 512 * 1024L // 524288 bytes

    private var dataSpec: DataSpec? = null
    private var currentStream: InputStream? = null
    private var currentResponse: Response? = null
    private var opened = false
    
    // مکان فعلی خواندن در کل فایل
    private var currentReadPosition: Long = 0L
    
    // حجم باقی‌مانده در چنک جاری
    private var bytesRemainingInCurrentChunk: Long = 0L
    
    // حجم باقیمانده از کل محتوای صوتی برای گزارش نهایی به ExoPlayer
    private var bytesRemainingInRequest: Long = 0L 
    
    // حجم کل فایل صوتی بر مبنای هدر Content-Range یا طول پاسخ سرور
    private var totalResourceLength: Long = -1L

    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        // If the first chunk request throws, opened stays false. close() then does not report
        // transferEnded for a transfer that never started.
        transferInitializing(dataSpec)
        this.dataSpec = dataSpec
        this.currentReadPosition = dataSpec.position
        this.totalResourceLength = -1L
        
        // درخواست نخستین چنک از سرور و تعیین طول درخواست
        openNextHttpChunk(isInitialOpen = true)
        
        opened = true
        transferStarted(dataSpec)
        return bytesRemainingInRequest
    }

    @Throws(IOException::class)
    private fun openNextHttpChunk(isInitialOpen: Boolean) {
        // بستن اتصال چنک قبلی
        closeCurrentChunkConnection()
        
        val spec = dataSpec ?: throw IOException("Missing DataSpec")
        
        // محاسبه انتهای بازه بر پایه مکان فعلی و اندازه چنک
        var calculatedEndPosition = currentReadPosition + chunkStepBytes - 1L

        // بررسی قرارداشتن بازه در داخل کل حجم صوتی یا محدوده بارگذاری آفست
        if (spec.length != -1L) {
            // Range ends are inclusive. Position 1,000,000 with length 300,000 ends at 1,299,999,
            // which is below the default end of 1,524,287.
            val absoluteTrackEnd = spec.position + spec.length - 1L
            calculatedEndPosition = minOf(calculatedEndPosition, absoluteTrackEnd)
        } else if (totalResourceLength != -1L) {
            // The total length is known only after a response, so the first chunk of an unbounded
            // spec is capped by chunk size alone.
            calculatedEndPosition = minOf(calculatedEndPosition, totalResourceLength - 1L)
        }

        val request = Request.Builder()
            .url(spec.uri.toString())
            .header("Range", "bytes=$currentReadPosition-$calculatedEndPosition")
            .header("Referer", "https://app.example/")
            // فرمت‌های صوتی پذیرفتنی
            .header("Accept", "audio/flac,audio/mpeg,audio/*;q=0.9,*/*;q=0.8")
            .build()

        val response = okHttpClient.newCall(request).execute()
        
        // قبول پاسخ‌های معمول با کد 206 در کنار پیام‌های مستقیم سرور (200 OK)
        if (!response.isSuccessful && response.code != 206) {
            response.close()
            throw IOException("HTTP Stream Error: ${response.code}")
        }

        currentResponse = response
        val body = response.body ?: throw IOException("Empty Response Body")
        // A 200 answer ignored the Range header and starts at byte zero, so the bytes before the
        // read position are skipped.
        val skippedBytes = if (response.code == 200) currentReadPosition else 0L
        currentStream = body.byteStream().also { ByteStreams.skipFully(it, skippedBytes) }

        // پارس هدر Content-Range برای کسب طول چنک جاری و حجم کل فایل
        val contentRangeHeader = response.header("Content-Range") ?: ""
        val actualBodyLength = body.contentLength()

        var contentRangeLen = actualBodyLength - skippedBytes
        // For "bytes 0-524287/3000000", the chunk is 524,288 bytes and the total is 3,000,000.
        val matchResult = Regex("bytes\\s+(\\d+)-(\\d+)/(\\d+)").find(contentRangeHeader)
        if (matchResult != null) {
            val startByte = matchResult.groupValues[1].toLongOrNull() ?: currentReadPosition
            val endByte = matchResult.groupValues[2].toLongOrNull() ?: calculatedEndPosition
            val totalCap = matchResult.groupValues[3].toLongOrNull() ?: -1L

            if (totalCap > 0) {
                totalResourceLength = totalCap
            }
            contentRangeLen = endByte - startByte + 1L
        } else if (totalResourceLength == -1L && actualBodyLength > 0L) {
            totalResourceLength = actualBodyLength
        }

        // در صورتی که سرور بدون ContentLength جوابگو باشد، حجم ریز تکه اعمالی خودمان است:
        bytesRemainingInCurrentChunk = if (contentRangeLen > 0L) contentRangeLen else chunkStepBytes

        // Only the first open sets the request budget. Later chunks keep counting down that same
        // budget.
        if (isInitialOpen) {
            bytesRemainingInRequest = if (spec.length != -1L) {
                spec.length
            } else if (totalResourceLength != -1L) {
                maxOf(0L, totalResourceLength - spec.position)
            } else {
                C.LENGTH_UNSET.toLong()
            }
        }
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // Zero means the requested length has been fully delivered.
        if (bytesRemainingInRequest == 0L) return C.RESULT_END_OF_INPUT

        // وقتی چنک صوتی به پایان رسید، چنک بعدی را با Range جدید از سرور بگیر
        if (bytesRemainingInCurrentChunk <= 0L || currentStream == null) {
            // توقف در انتهای فایل صوتی
            if (totalResourceLength != -1L && currentReadPosition >= totalResourceLength) {
                return C.RESULT_END_OF_INPUT
            }
            // باز کردن چنک بعدی
            openNextHttpChunk(isInitialOpen = false)
        }

        // محدود کردن طول خواندن به باقی‌مانده چنک و درخواست
        val bytesToRead = if (bytesRemainingInRequest == C.LENGTH_UNSET.toLong()) {
            minOf(length.toLong(), bytesRemainingInCurrentChunk).toInt()
        } else {
            minOf(length.toLong(), minOf(bytesRemainingInCurrentChunk, bytesRemainingInRequest)).toInt()
        }

        val bytesRead = currentStream?.read(buffer, offset, bytesToRead) ?: C.RESULT_END_OF_INPUT

        if (bytesRead == C.RESULT_END_OF_INPUT) {
            closeCurrentChunkConnection()
            // بررسی اینکه آیا هنوز قبل از پایان کل فایل صوتی تکه‌های دیگری وجود دارند یا خیر
            if (totalResourceLength != -1L && currentReadPosition < totalResourceLength) {
                if (bytesRemainingInRequest == C.LENGTH_UNSET.toLong() || bytesRemainingInRequest > 0L) {
                    openNextHttpChunk(isInitialOpen = false)
                    // This retries on the fresh chunk. The ended chunk delivered nothing, so the
                    // positions are unchanged.
                    return read(buffer, offset, length) // خواندن دوباره از چنک تازه
                }
            }
            return C.RESULT_END_OF_INPUT
        }

        // آپدیت مکان‌های شمارشگر آفست‌ها
        currentReadPosition += bytesRead
        bytesRemainingInCurrentChunk -= bytesRead
        // An unknown request length stays unknown instead of going negative.
        if (bytesRemainingInRequest != C.LENGTH_UNSET.toLong()) {
            bytesRemainingInRequest -= bytesRead
        }

        bytesTransferred(bytesRead)
        return bytesRead
    }

    override fun getUri(): Uri? {
        return dataSpec?.uri
    }

    /**
     * transferEnded is reported once, and only after a successful open.
     */
    override fun close() {
        closeCurrentChunkConnection()
        if (opened) {
            opened = false
            transferEnded()
        }
        dataSpec = null
    }

    private fun closeCurrentChunkConnection() {
        // Failures while closing are ignored, so closing a chunk or the source never throws.
        try {
            currentStream?.close()
        } catch (_: Exception) {}
        
        try {
            currentResponse?.close()
        } catch (_: Exception) {}
        
        currentStream = null
        currentResponse = null
    }

    /**
     * کارخانه ساخت PrivolinChunkedHttpDataSource
     */
    @UnstableApi
    class Factory(private val okHttpClient: OkHttpClient) : DataSource.Factory {
        override fun createDataSource(): DataSource {
            return PrivolinChunkedHttpDataSource(okHttpClient)
        }
    }
}
