package br.com.draberen.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

// The app's start here (the README's start command, not part of the tests): MainActivity in
// Robolectric, its host, against the stub API. Opens the link given as -Dlink=..., if any, prints
// what the screen shows and saves it to target/start.png.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test fun start() {
        // Without -Dlink the property is null and the app opens on its usual start screen.
        launch(System.getProperty("link"))
        compose.waitForIdle()
        println(compose.onRoot().printToString())
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // Drawing gives real pixels only with the NATIVE graphics mode set on the class.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory of the test run.
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
