// The README's start command, not part of the app and not a test (its name is outside surefire's
// *Test patterns, so `mvn test` skips it): it starts the server stand-in, points this JVM at it,
// launches MainActivity under Robolectric and writes a PNG of the screen to target/start.png.
//     mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package stubs.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.privinia.ivest_control.AppHarness
import com.privinia.ivest_control.AppHarness.waitForText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandInServer

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        // Keystore stand-in and trust in the stand-in's CA, before the app builds its HTTP client.
        @org.junit.BeforeClass @JvmStatic fun host() = AppHarness.host()
    }

    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StandInServer.start().use { server ->
            println("Stand-in server for https://${StandInServer.HOST}: HTTPS proxy ${server.proxyHost}:${server.port}")
            // The device online, then MainActivity as the launcher starts it.
            AppHarness.launch().use { scenario ->
                compose.waitForText("Войти")
                val png = File(System.getProperty("build.dir") ?: "target", "start.png")
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    png.parentFile.mkdirs()
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Screen: ${png.absolutePath}")
            }
        }
    }
}
