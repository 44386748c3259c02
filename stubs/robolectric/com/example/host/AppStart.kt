/*
 * The start of the app under Robolectric, its host here (not a test): Robolectric starts
 * SentinelApplication, then MainActivity as the launcher would; this prints the texts of the first
 * screen and writes a screenshot PNG. The time servers are answered through TimeVerifier's own
 * interceptServerTime hook with this machine's clock, so nothing leaves the machine.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.example.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.example.MainActivity
import com.example.TimeVerifier
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    init {
        TimeVerifier.interceptServerTime = { System.currentTimeMillis() }
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        app.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        println("=== Premier écran : ${app.activity.javaClass.name} ===")
        texts(app.onRoot().fetchSemanticsNode()).filter { it.isNotBlank() }.forEach { println(it) }

        val root = app.activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File(System.getProperty("start.screenshot", "target/main-screen.png")).absoluteFile
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== Capture d'écran : ${file.path} ===")
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) }.orEmpty() +
            node.children.flatMap { texts(it) }
}
