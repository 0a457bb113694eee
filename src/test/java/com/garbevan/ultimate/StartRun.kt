package com.garbevan.ultimate

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.IptvStub
import stubs.PanelStub

/**
 * The start command (README, "Start"), not a test of the normal run (pom.xml leaves StartRun out):
 * the app started from its launcher on a fresh install, with the stand-ins on loopback. The main
 * looper runs until the splash decides; each screen it opens is opened in turn. On the seller-code
 * screen a code is typed (-Dstart.code, default 12345) and sent, as a user would. It prints the
 * screen that is open with its visible text and writes a PNG of it (-Dstart.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartRun {
    @Test
    fun start() {
        IptvStub.start()
        PanelStub.start()
        var screen: Activity = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        ).setup().get()
        // Follows each screen the open one starts, until one stays open for 5 s of app time.
        var quietMs = 0L
        while (quietMs < 5_000) {
            runFor(100)
            val next = shadowOf(screen).nextStartedActivity
            if (next == null) {
                quietMs += 100
                continue
            }
            quietMs = 0
            val target = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            screen = Robolectric.buildActivity(target, next).setup().get()
            if (screen is SellerCodeActivity) enterSellerCode(screen)
        }
        println("Screen: ${screen.javaClass.simpleName}")
        visibleText(screen.window.decorView).forEach { println("  $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("  Toast: $it") }
        val png = File(System.getProperty("start.png", "target/start-screen.png")).absoluteFile
        val decor = screen.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: $png")
    }

    private fun enterSellerCode(screen: SellerCodeActivity) {
        val code = System.getProperty("start.code", "12345")
        screen.findViewById<EditText>(R.id.editSellerCode).setText(code)
        screen.findViewById<View>(R.id.btnSellerContinue).performClick()
        val button = screen.findViewById<View>(R.id.btnSellerContinue)
        val end = System.currentTimeMillis() + 60_000
        while (!button.isEnabled && System.currentTimeMillis() < end) runFor(100)
    }

    /** Runs the main looper for app time that keeps pace with the clock, as on a device. */
    private fun runFor(ms: Long) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        Thread.sleep(ms)
    }

    private fun visibleText(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
        view is EditText -> listOfNotNull(
            "[${view.text.ifEmpty { view.hint ?: "" }}]",
            view.error?.let { "Error: $it" }
        )
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
