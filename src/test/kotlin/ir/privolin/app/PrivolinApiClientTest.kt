/*
 * Tests PrivolinApiClient against one of two servers: PrivolinApiStub, which implements the API,
 * or a bare HttpServer that returns one fixed body. The fixed server lets parsing and client-side
 * filtering be checked on replies PrivolinApiStub would not give. Every server a test starts is
 * added to servers and closed after the test. The privolin.api system property, which the client
 * reads on creation, is cleared at the same time.
 */
package ir.privolin.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import ir.privolin.stub.PrivolinApiStub
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivolinApiClientTest {
    /**
     * Each entry closes one server; tearDown closes them all, so tests never stop servers
     * themselves.
     */
    private val servers = mutableListOf<AutoCloseable>()

    /** A client whose base URL is [api]; the client reads the property when it is created. */
    private fun client(api: String): PrivolinApiClient {
        // The property is global, so each client keeps the URL that was set just before its own
        // construction.
        System.setProperty("privolin.api", api)
        return PrivolinApiClient(ApplicationProvider.getApplicationContext<Context>())
    }

    private fun stubClient(): Pair<PrivolinApiStub, PrivolinApiClient> {
        val stub = PrivolinApiStub().also { servers += it }
        return stub to client(stub.baseUrl)
    }

    /** A local server answering [body] to every request, whatever its parameters. */
    private fun fixedClient(body: String): PrivolinApiClient {
        // Port 0 lets the system pick a free port, read back from server.address.port. Binding to
        // loopback keeps the server local.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            // The declared length is the byte count of the UTF-8 body, not its character count,
            // which matters for Persian text. use closes the exchange after writing, which ends
            // the reply.
            ex.use { it.sendResponseHeaders(200, bytes.size.toLong()); it.responseBody.write(bytes) }
        }
        server.start()
        servers += AutoCloseable { server.stop(0) }
        return client("http://127.0.0.1:${server.address.port}/api.php")
    }

    @After
    fun tearDown() {
        servers.forEach { it.close() }
        System.clearProperty("privolin.api")
    }

    // ---- CSRF: checkAuth keeps the token, every later request sends it ----

    @Test
    fun checkAuthTokenIsSentWithPosts() = runBlocking {
        val (_, client) = stubClient()
        // Signed out, checkAuth returns null yet still keeps a CSRF token from the server.
        assertNull(client.checkAuth())
        assertTrue(client.csrfToken.isNotEmpty())

        val login = client.postJson("login", JSONObject().put("identifier", "sara@example.com").put("password", "secret123"))
        assertTrue(login.optString("message"), login.getBoolean("success"))
        // login rotated the server's token; checkAuth picks up the new one together with the user
        assertEquals("sara", client.checkAuth()?.username)
        assertTrue(client.postJson("toggle_like", JSONObject().put("song_id", 1)).getBoolean("success"))

        // With the token emptied, the server must refuse a write with its invalid-token message.
        // This shows the earlier posts passed because the token was sent.
        client.csrfToken = ""
        val refused = client.postJson("create_playlist", JSONObject().put("name", "x"))
        assertFalse(refused.getBoolean("success"))
        assertEquals("توکن امنیتی نامعتبر است", refused.getString("message"))
    }

    // ---- fetchStyles: server counts merged into the full catalog ----

    @Test
    fun fetchStylesMergesServerCountsIntoCatalog() = runBlocking {
        val (_, client) = stubClient()
        // Expected counts are built from stubs/catalog.json, grouped by style_num. Styles with no
        // songs must report 0.
        val songs = JSONObject(File("stubs/catalog.json").readText()).getJSONArray("songs")
        val counts = (0 until songs.length()).groupingBy { songs.getJSONObject(it).getInt("style_num") }.eachCount()

        val styles = client.fetchStyles()
        // The result keeps the catalog's ids, names and order; only musicCount comes from the
        // server.
        assertEquals(StyleCatalog.allStyles.map { it.id to it.name }, styles.map { it.id to it.name })
        assertEquals(97, styles.size)
        styles.forEach { assertEquals(it.name, counts[it.id] ?: 0, it.musicCount) }
    }

    @Test
    fun fetchStylesFallsBackToCatalogOnNonArrayBody() = runBlocking {
        // A JSON object where an array is expected makes fetchStyles return the full catalog
        // unchanged.
        assertEquals(StyleCatalog.allStyles, fixedClient("""{"success":false}""").fetchStyles())
    }

    // ---- fetchSongs: the client filters again whatever the server sends ----

    @Test
    fun fetchSongsRefiltersByStyleKeywordAndTrackBounds() = runBlocking {
        // track_number is sent as a string, as the server sends it.
        fun song(id: Int, title: String, styleNum: Int, track: Int, style: String = "") =
            JSONObject().put("id", id).put("title", title).put("style_num", styleNum).put("style", style).put("track_number", "$track")
        val body = JSONArray(
            listOf(
                song(1, "باران شب", 3, 2),
                song(2, "باران", 3, 5), // track above the bound
                song(3, "باران", 1, 3), // other style
                song(4, "دریا", 3, 3), // no keyword
                song(5, "بارانِ كوچه", 0, 4, style = "رپ"), // style known only by name
                song(6, "باران", 3, 1), // track below the bound
            ),
        ).toString()
        val client = fixedClient(body)

        // Keyword باران, style 3, tracks 2 to 4. Song 1 passes (style 3, track 2). Song 5 passes
        // because style_num 0 is resolved by its style name رپ to 3. Song 2 fails on track 5, 3 on
        // style 1, 4 on keyword, and 6 on track 1.
        val found = client.fetchSongs(search = "باران", styleNum = 3, mode = "all", trackMin = "2", trackMax = "4")
        assertEquals(listOf(1, 5), found.map { it.id })
        // The Persian kaf in کوچه matches the Arabic kaf in song 5's title, so letters are folded
        // before matching. The style is given by name only, and the non-numeric trackMax "x" does
        // not filter song 5 out.
        assertEquals(listOf(5), client.fetchSongs(search = "کوچه", style = "رپ", mode = "all", trackMax = "x").map { it.id })
    }

    // ---- offline ----

    @Test
    fun postToUnreachableServerGivesOfflineMessage() = runBlocking {
        // Nothing answers on port 1, so the post cannot connect. It returns a failure object with
        // the offline message instead of throwing.
        val res = client("http://127.0.0.1:1/api.php").postJson("record_play", JSONObject().put("song_id", 1))
        assertFalse(res.getBoolean("success"))
        assertTrue(res.getString("message"), res.getString("message").startsWith("اتصال اینترنت برقرار نیست"))
    }
}
