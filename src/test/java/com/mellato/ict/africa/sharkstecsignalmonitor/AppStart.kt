/*
 * Runs one Robolectric test that starts SupabaseStandIn, OpenCellIdStandIn, SpeedTestServer and
 * UpdateFeedServer, applies the JSON-described device, clears any kept Supabase session and
 * launches MainActivity through its full lifecycle. It then pumps the main looper for about four
 * seconds, draws the decor view into a PNG, and walks the semantics tree of every Compose root to
 * print visible text. The order matters: the servers and the device must exist before the activity
 * reads them during setup, and settle must finish before the capture.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.mellato.ict.africa.sharkstecsignalmonitor.stubs.OpenCellIdStandIn
import com.mellato.ict.africa.sharkstecsignalmonitor.stubs.SupabaseStandIn
import com.mellato.ict.africa.sharkstecsignalmonitor.stubs.UpdateFeedServer
import androidx.test.core.app.ApplicationProvider
import io.github.jan.supabase.auth.auth
import java.io.File
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (the host's part, not a test of a job): MainActivity started as Android starts it,
 * with the stand-ins running and the device set up; the screen is left to settle, then written to
 * target/app-start.png and its text printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {

    @Test
    fun start() {
        SupabaseStandIn.start()
        OpenCellIdStandIn.start()
        SpeedTestServer.start()
        UpdateFeedServer.start()
        DeviceSetup.apply()
        // A fresh device: no session kept by an earlier run (the JVM client stores it outside the app's data).
        val app = ApplicationProvider.getApplicationContext<SignalMonitorApp>()
        // awaitInitialization comes first so that the client has finished loading any stored
        // session before clearSession removes it.
        runBlocking { app.supabaseClient.auth.run { awaitInitialization(); clearSession() } }
        // setup() drives the activity through create, start, resume and visible, so the first
        // composition and layout happen here.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        show(controller.get())
    }

    private fun settle() {
        // 40 rounds of a 100 ms real sleep plus 100 ms of looper time give about 4 s of wall time
        // for background threads and 4 s of simulated time for delayed main-thread posts.
        repeat(40) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun show(activity: Activity) {
        val root = activity.window.decorView.rootView
        // The bitmap takes the decor view's laid-out size, which comes from the qualifiers in
        // @Config.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/app-start.png")
        // PNG is lossless, so the quality argument of 100 has no effect. The relative path
        // resolves against the working directory of the test JVM.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath} (${root.width}x${root.height})")
        println("Text on the screen:")
        composeRoots(root).forEach { printText(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * This is a depth-first search for Compose hosts under the decor view. Content shown in a
     * separate window, such as a dialog, is not under this view and so is not printed.
     */
    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun printText(node: SemanticsNode) {
        // The node's editable text comes first, then its text list. Because the nodes are
        // unmerged, each child's text is printed under that child and not merged into its parent.
        val texts = (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it) } ?: emptyList()) +
            (node.config.getOrNull(SemanticsProperties.Text) ?: emptyList())
        texts.filter { it.isNotEmpty() }.forEach { println("  " + it.text) }
        // Content descriptions are printed in brackets to tell icon labels apart from visible
        // text.
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  [$it]") }
        node.children.forEach { printText(it) }
    }
}
