package it.obvara.android.rmc.host

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import it.obvara.android.rmc.activity.MainHost
import it.obvara.android.rmc.navigation.NavigationManager
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File

/**
 * The start: the app as its users run it, under its host, against the stand-in server. Not a test
 * (surefire's includes leave it out); run it with
 * `mvn -B test -Dtest=Launcher [-Dsection=sectionPalinsesto] [-Dconsent=accept|refuse] [-Dseconds=8]`.
 * It starts MainActivity through the splash, idles the loopers for the given seconds (and as long again
 * after sending the section's navigation command), then writes what is on screen under target/launcher/:
 * `<section>.png` (the activity and the dialogs showing) and `<section>.txt` (their view trees).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ShadowPassThroughMediaController::class, ShadowRealtimeAudioTrack::class])
class Launcher {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = StubServer.ensureStarted()
    }

    private val app = MainHost.app
    private val consent = System.getProperty("consent")

    @Test
    fun start() {
        val main = MainHost.start()
        idle()
        val section = System.getProperty("section")?.takeIf { it.isNotEmpty() }
        if (section != null) {
            NavigationManager.that.goSection(app, app.resources.getIdentifier(section, "id", app.packageName).also { check(it != 0) { "no section $section" } })
            idle()
        }
        val windows = listOf(main.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        val screen = windows[0]
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        for (dialog in windows.drop(1)) { // dialogs stand centred, over a dimmed screen
            canvas.drawARGB(128, 0, 0, 0)
            canvas.save()
            canvas.translate((screen.width - dialog.width) / 2f, (screen.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        val out = File("target/launcher").apply { mkdirs() }
        val png = File(out, "${section ?: "main"}.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val txt = File(out, "${section ?: "main"}.txt")
        txt.writeText(windows.joinToString("") { tree(it, 0) })
        println("\nlauncher: wrote ${png.absolutePath} and ${txt.absolutePath}")
    }

    /** Steps the loopers for the given seconds, running the services the app starts and answering consent if told to. */
    private fun idle() {
        val end = System.currentTimeMillis() + 1000 * (System.getProperty("seconds")?.toLong() ?: 8)
        PlaybackHost.runUntil({
            ServiceHost.runStartedServices(app)
            val prompt = ShadowDialog.getLatestDialog() as? AlertDialog
            if (consent != null && prompt?.isShowing == true) prompt.getButton(if (consent == "accept") AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
            System.currentTimeMillis() > end
        }, null, 3_600_000)
    }

    private fun tree(v: View, depth: Int): String {
        val id = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val shown = when {
            v.visibility == View.INVISIBLE -> " INVISIBLE"
            v.visibility == View.GONE -> " GONE"
            !v.getGlobalVisibleRect(Rect()) -> " OFFSCREEN" // e.g. the pager's other pages, the closed menu sheet
            else -> ""
        }
        val line = "  ".repeat(depth) + v.javaClass.simpleName + (if (id.isEmpty()) "" else " #$id") + text + shown + "\n"
        return if (v is ViewGroup && shown.isEmpty()) line + (0 until v.childCount).joinToString("") { tree(v.getChildAt(it), depth + 1) } else line
    }
}
