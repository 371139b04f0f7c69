/*
 * The start command (see README): starts the stub web API and launches the app the way its host,
 * Robolectric, does — the real InoteApplication, AppGraph and MainActivity, with inote.api pointed
 * at the stub — then writes a screenshot of the opening screen to target/screens/.
 */
package com.raltavel.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.raltavel.app.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val stub = InoteStub()

    @get:Rule(order = 0) val server = object : ExternalResource() {
        override fun before() {
            AndroidKeyStoreStub.install()
            stub.start()
            System.setProperty("inote.api", stub.base)
            System.setProperty("inote.voice", stub.voiceUrl)
        }
        override fun after() = stub.stop()
    }

    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        app.waitForIdle()
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        app.runOnUiThread { view.draw(Canvas(bitmap)) }
        val png = File(System.getProperty("screens.dir", "target/screens"), "opening.png")
        png.parentFile!!.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] app opened against the stub at ${stub.base}; screenshot: ${png.absolutePath}")
    }
}
