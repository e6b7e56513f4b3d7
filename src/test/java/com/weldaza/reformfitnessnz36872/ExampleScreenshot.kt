package com.weldaza.reformfitnessnz36872

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.weldaza.fma.AppTestRunner
import entity.PickerLocation
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Robolectric as the app's host: starts MainActivity the way a launcher would, with the extras
 * below, and writes what it shows to target/screenshot.png. Not part of the test run; see README.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleScreenshot {
    @Test
    fun screenshot() {
        ActivityScenario.launch<MainActivity>(intent()).onActivity { activity ->
            repeat(100) {
                shadowOf(getMainLooper()).idle()
                Thread.sleep(20)
            }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    companion object {
        /** Visit 1001 at site 1 in stubs/studio.json, and three studios around a central point. */
        fun intent() = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("siteId", 1L)
            .putExtra("appointmentVisitId", 1001L)
            .putExtra("latitude", -36.85)
            .putExtra("longitude", 174.76)
            .putExtra(
                "locations",
                arrayListOf(
                    PickerLocation("Ponsonby Studio", "120 Ponsonby Rd", -36.85, 174.74, isFavorite = true),
                    PickerLocation("Parnell Studio", "45 Parnell Rd", -36.86, 174.78, isFavorite = false),
                    PickerLocation("Newmarket Studio", "8 Broadway", -36.87, 174.77, isFavorite = false),
                ),
            )
    }
}
