/*
 * Launches the one activity the package declares for the launcher intent and follows every
 * activity it starts until Home is shown. It then prints that screen's texts, saves a screenshot
 * to target/start.png and asserts that Home was reached.
 */
package com.daltaria.pdfo

import android.app.Activity
import android.content.Intent
import com.daltaria.pdfo.ui.home.HomeActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The start: does the host's part only and shows what the app shows (README: the start command). */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        Host.grantPermissions()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app.packageName)
        // single() fails the test unless exactly one launcher activity matches the intent.
        val info = Host.app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        var shown: Activity = Host.launch(main.setClassName(info.packageName, info.name))
        Host.idleUntil {
            // An activity started by the shown one is launched in its place, so a chain of screens
            // ahead of Home is walked through in order.
            shadowOf(shown).nextStartedActivity?.let { shown = Host.launch(it) }
            shown is HomeActivity
        }
        println("Shown: ${shown.javaClass.name}")
        Host.texts(shown.window.decorView).forEach { println("  $it") }
        Host.screenshot(shown, File("target/start.png"))
        assertTrue(shown is HomeActivity)
    }
}
