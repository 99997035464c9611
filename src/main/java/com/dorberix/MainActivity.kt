/*
 * Hosts the Compose quiz UI in an edge-to-edge window. It hides the status bar in landscape and
 * shows it in portrait. It keeps the settings timer running only while the activity is in the
 * foreground. The update check is posted to the decor view, so it runs after onCreate returns and
 * the window is attached.
 */
package com.dorberix

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.dorberix.ui.MathQuizApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Applied before the first frame, so an activity that starts in landscape is already
        // immersive; onConfigurationChanged reapplies it when a rotation is delivered to this
        // activity instead of recreating it.
        applyLandscapeImmersive(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        setContent { MathQuizApp() }

        // 用 decorView.post 等窗口挂上之后再触发版本检查
        window.decorView.post {
            (application as QuizApplication).maybeCheckAppUpdate(this)
        }
    }

    /** 横屏时隐藏状态栏（沉浸模式），竖屏时重新显示 */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyLandscapeImmersive(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    private fun applyLandscapeImmersive(landscape: Boolean) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (landscape) {
            // A swipe from the edge shows the hidden bar only briefly, then it hides again.
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.statusBars())
        } else {
            controller.show(WindowInsetsCompat.Type.statusBars())
        }
    }

    /**
     * Paired with stopAppTimer in onPause, so the timer only counts time while the activity is
     * resumed.
     */
    override fun onResume() {
        super.onResume()
        (application as QuizApplication).settings.startAppTimer()
    }

    override fun onPause() {
        super.onPause()
        (application as QuizApplication).settings.stopAppTimer()
    }
}
