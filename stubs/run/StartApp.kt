// The README's start command (mvn test -Pstart): starts the app in its host, Robolectric, against
// the CloudStub server on 127.0.0.1, and leaves the first screen's text and a screenshot in
// target/start/ (screen.txt, screen.png). Not a test: it is kept out of src/test.
package com.dorberix

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.dorberix.update.VersionApi
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.CloudStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    private val stub = CloudStub()

    /** Points the app's settings at the stub before MainActivity starts. */
    @get:Rule(order = 0) val cloud = object : ExternalResource() {
        override fun before() {
            stub.start()
            ApplicationProvider.getApplicationContext<QuizApplication>().settings.cloudUrl = stub.url
            VersionApi.manifestUrl = stub.url + "/download/app-version.json"
        }
        override fun after() = stub.stop()
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        val dir = File(System.getProperty("start.out") ?: "target/start").apply { mkdirs() }
        val lines = ArrayList<String>()
        fun walk(n: SemanticsNode, depth: Int) {
            val text = n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
                ?: n.config.getOrNull(SemanticsProperties.EditableText)?.text
                ?: n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
            if (!text.isNullOrBlank()) lines += "  ".repeat(depth) + text
            n.children.forEach { walk(it, depth + 1) }
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it, 0) }
        File(dir, "screen.txt").writeText(lines.joinToString("\n", postfix = "\n"))
        // captureToImage() hangs under Robolectric: draw every window (activity, then dialogs) instead
        val windows = WindowManagerGlobal.getInstance().windowViews
        val bitmap = Bitmap.createBitmap(windows[0].width, windows[0].height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (view in windows) {
            val lp = view.layoutParams as WindowManager.LayoutParams
            if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0)
                canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            canvas.save()
            // Only centered windows are moved; a window with any other gravity is drawn at the
            // bitmap's top left, whereas Android's window manager places it by its gravity, so a
            // window anchored to the bottom appears at the top here.
            if (lp.gravity == Gravity.CENTER)
                canvas.translate((bitmap.width - view.width) / 2f, (bitmap.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        File(dir, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("StartApp: cloud stub at ${stub.url}; screen text and screenshot in ${dir.absolutePath}")
        println(lines.joinToString("\n"))
    }
}
