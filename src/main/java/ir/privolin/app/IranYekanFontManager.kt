/*
 * Picks one regular typeface for the app's Compose text and holds it as observable state. initFont
 * tries bundled assets first, then a file cached in private storage, and only when neither loads
 * does it start a background download that writes the cache and swaps fontFamily on the main
 * thread. buildTypography turns any family into a right-to-left Material 3 typography.
 */
package ir.privolin.app

import android.content.Context
import android.graphics.Typeface
import androidx.compose.material3.Typography
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDirection
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object IranYekanFontManager {
    
    /**
     * Starts as the platform default so text can render before a font loads, and composables
     * reading it recompose when initFont replaces it.
     */
    var fontFamily by mutableStateOf<FontFamily>(FontFamily.Default)

    fun initFont(context: Context) {
        // 1. Try to load a font from assets/fonts
        try {
            val files = context.assets.list("fonts") ?: emptyArray()
            // Prefers a file whose name contains iranyekan in any case, else the first .ttf; if
            // the folder is empty or listing throws, the cache step runs.
            val match = files.find { it.contains("iranyekan", true) } ?: files.find { it.endsWith(".ttf") }
            if (match != null) {
                val tf = Typeface.createFromAsset(context.assets, "fonts/$match")
                fontFamily = FontFamily(tf)
                return
            }
        } catch (e: Exception) {}

        // 2. Try downloaded cache in private storage
        val cacheFile = File(context.filesDir, "fonts/iranyekan_regular.ttf")
        // Only a file longer than 10000 bytes is tried; otherwise, or if decoding throws, the
        // download step runs.
        if (cacheFile.exists() && cacheFile.length() > 10000) {
            try {
                val tf = Typeface.createFromFile(cacheFile)
                fontFamily = FontFamily(tf)
                return
            } catch (e: Exception) {}
        }

        // 3. Download from web on background thread and update font when ready
        CoroutineScope(Dispatchers.IO).launch {
            val urls = listOf(
                "https://cdn.jsdelivr.net/gh/mahmoud-eskandari/iranyekan@master/ttf/iranyekanwebregular.ttf",
                "https://cdn.jsdelivr.net/gh/rastikerdar/vazirmatn@v33.003/fonts/ttf/Vazirmatn-Regular.ttf"
            )
            // Sources are tried in order, and a failed or too-small fetch falls through to the
            // next; if all fail, fontFamily keeps its value.
            for (url in urls) {
                try {
                    cacheFile.parentFile?.mkdirs()
                    val bytes = URL(url).openStream().use { it.readBytes() }
                    // The body is cached only above 15000 bytes, and the cache check on a later
                    // call then finds it.
                    if (bytes.size > 15000) {
                        cacheFile.writeBytes(bytes)
                        val tf = Typeface.createFromFile(cacheFile)
                        // The state write moves to the main thread, where composition reads it.
                        withContext(Dispatchers.Main) {
                            fontFamily = FontFamily(tf)
                        }
                        break // success
                    }
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * Each of the fifteen styles keeps its default size, weight and spacing, with only the family
     * and right-to-left direction merged on top.
     */
    fun buildTypography(family: FontFamily): Typography {
        val base = Typography()
        val rtlMods = TextStyle(
            fontFamily = family,
            textDirection = TextDirection.Rtl
        )
        return Typography(
            displayLarge = base.displayLarge.merge(rtlMods),
            displayMedium = base.displayMedium.merge(rtlMods),
            displaySmall = base.displaySmall.merge(rtlMods),
            headlineLarge = base.headlineLarge.merge(rtlMods),
            headlineMedium = base.headlineMedium.merge(rtlMods),
            headlineSmall = base.headlineSmall.merge(rtlMods),
            titleLarge = base.titleLarge.merge(rtlMods),
            titleMedium = base.titleMedium.merge(rtlMods),
            titleSmall = base.titleSmall.merge(rtlMods),
            bodyLarge = base.bodyLarge.merge(rtlMods),
            bodyMedium = base.bodyMedium.merge(rtlMods),
            bodySmall = base.bodySmall.merge(rtlMods),
            labelLarge = base.labelLarge.merge(rtlMods),
            labelMedium = base.labelMedium.merge(rtlMods),
            labelSmall = base.labelSmall.merge(rtlMods)
        )
    }
}
