/*
 * Tests PrivolinChunkedHttpDataSource against a local HttpServer serving a 1,200,000-byte body.
 * The handler parses each Range header, records the asked range in ranges, and answers 206 with a
 * Content-Range for that slice. On /no-ranges.wav it ignores the range and sends the whole body
 * with 200. Each test compares the bytes read with the body and the recorded ranges with the
 * expected chunk boundaries.
 */
package ir.privolin.app

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivolinChunkedHttpDataSourceTest {
    private val body = ByteArray(1_200_000) { (it % 251).toByte() }
    private val ranges = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val (start, end) = ex.requestHeaders.getFirst("Range").removePrefix("bytes=").split("-").map { it.toInt() }
            // Only the reply is clamped; ranges records what was asked. So "1048576-1199999" in
            // the first test shows the client itself stopping at the file end rather than asking
            // up to 1572863.
            val last = minOf(end, body.size - 1)
            // Exchanges can be handled on other threads than the test's, so the shared list is
            // appended under its lock.
            synchronized(ranges) { ranges += "$start-$end" }
            if (ex.requestURI.path == "/no-ranges.wav") { // a server that ignores Range and sends the whole file
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
                return@createContext
            }
            ex.responseHeaders.add("Content-Range", "bytes $start-$last/${body.size}")
            ex.sendResponseHeaders(206, (last - start + 1).toLong())
            ex.responseBody.use { it.write(body, start, last - start + 1) }
        }
        start()
    }
    private val uri = Uri.parse("http://127.0.0.1:${server.address.port}/a.wav")

    @After fun stop() = server.stop(0)

    /**
     * Reads until RESULT_END_OF_INPUT, then closes the source after the full read.
     */
    private fun readAll(source: PrivolinChunkedHttpDataSource): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val n = source.read(buffer, 0, buffer.size)
            if (n == C.RESULT_END_OF_INPUT) break
            out.write(buffer, 0, n)
        }
        source.close()
        return out.toByteArray()
    }

    @Test
    fun unboundedReadWalksTheFileInChunks() {
        val source = PrivolinChunkedHttpDataSource(OkHttpClient())
        assertEquals(body.size.toLong(), source.open(DataSpec(uri)))
        assertArrayEquals(body, readAll(source))
        // Chunks are 524288 bytes long: 0-524287, 524288-1048575, then the remainder to 1199999,
        // giving three requests for 1,200,000 bytes.
        assertEquals(listOf("0-524287", "524288-1048575", "1048576-1199999"), ranges)
    }

    @Test
    fun boundedReadStopsAtTheRequestedLength() {
        val source = PrivolinChunkedHttpDataSource(OkHttpClient())
        // Position 1000 and length 600000. The first chunk ends at 1000 + 524287 = 525287; the
        // second starts at 525288 and stops at 1000 + 600000 - 1 = 600999.
        assertEquals(600_000L, source.open(DataSpec(uri, 1000, 600_000)))
        assertArrayEquals(body.copyOfRange(1000, 601_000), readAll(source))
        assertEquals(listOf("1000-525287", "525288-600999"), ranges)
    }

    @Test
    fun aWholeFileAnswerIsReadFromTheRequestedPosition() {
        val source = PrivolinChunkedHttpDataSource(OkHttpClient())
        // The server sends the file from byte 0, so the source itself must skip the first 1000
        // bytes to deliver from the requested position.
        source.open(DataSpec(Uri.parse("http://127.0.0.1:${server.address.port}/no-ranges.wav"), 1000, C.LENGTH_UNSET.toLong()))
        assertArrayEquals(body.copyOfRange(1000, body.size), readAll(source))
    }
}
