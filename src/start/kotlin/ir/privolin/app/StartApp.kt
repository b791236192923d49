/*
 * Launches MainActivity under Robolectric against a local API stub, waits until the home page
 * shows the server's first featured title, then dumps every text in the unmerged semantics tree.
 * Finally it draws the decor view into a bitmap and saves it as a PNG.
 */
package ir.privolin.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import ir.privolin.stub.PrivolinApiStub
import java.io.File
import java.net.URL
import org.json.JSONArray
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine (README): MainActivity under Robolectric against the in-process
 * API stub. Waits for the home page to fill from the server, prints the texts on screen and writes
 * target/start-screen.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    /**
     * The stub is created while the fields are set up, so both system properties are in place
     * before the rule launches MainActivity.
     */
    private val stub = PrivolinApiStub().also {
        System.setProperty("privolin.api", it.baseUrl)
        System.setProperty("privolin.avatars", it.origin)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Recurses through every child, so nested texts come out in tree order after their parent's
     * own texts.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    @Test
    fun start() {
        // Reads the featured list straight from the stub and takes the first title as the sign
        // that the home page has loaded.
        val featured = JSONArray(URL("${stub.baseUrl}?action=get_songs&mode=featured").readText()).getJSONObject(0).getString("title")
        rule.waitUntil(60_000) { rule.onAllNodesWithText(featured).fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        Thread.sleep(1500) // covers arrive over HTTP
        rule.waitForIdle()
        println("== texts on screen ==")
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
        val view = rule.activity.window.decorView
        // The bitmap matches the decor view's laid-out size, which follows the qualifiers in
        // Config.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${png.absolutePath} (${view.width}x${view.height}) ==")
        stub.close()
    }
}
