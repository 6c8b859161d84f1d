package com.oblafen.ring.testing

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Compose helpers that work from the plain view trees of the windows (no compose test rule). */
object ScreenTools {
    fun composeRoots(v: View): List<ViewRootForTest> = buildList {
        if (v is ViewRootForTest) add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) addAll(composeRoots(v.getChildAt(i)))
    }

    /** The root views of the activity's window and of the windows above it (dialogs, popups), bottom first. */
    fun windows(activity: Activity): List<View> =
        listOf(activity.window.decorView) + WindowManagerGlobal.getInstance().windowViews
            .filter { it !== activity.window.decorView && it.isAttachedToWindow }

    private fun nodes(activity: Activity): List<Pair<View, SemanticsNode>> =
        windows(activity).flatMap { w -> composeRoots(w).map { w to it } }.flatMap { (w, root) ->
            val out = mutableListOf<Pair<View, SemanticsNode>>()
            fun walk(n: SemanticsNode) { out += w to n; n.children.forEach(::walk) }
            walk(root.semanticsOwner.unmergedRootSemanticsNode)
            out
        }

    /** Visible texts, in layout order. */
    fun texts(activity: Activity): List<String> =
        nodes(activity).flatMap { (_, n) -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Clicks the clickable ancestor of the node showing [text] (in the topmost window showing it) with a real touch,
     *  held for [holdMs] (real and looper time), [dyPx] above or below the text's centre. */
    fun clickText(activity: Activity, text: String, holdMs: Long = 30, dyPx: Float = 0f) {
        val hits = nodes(activity).filter { (_, n) -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        val (root, node) = hits.first { it.first === hits.last().first } // in the topmost window that shows it
        val b = node.boundsInWindow
        val x = (b.left + b.right) / 2f
        val y = (b.top + b.bottom) / 2f + dyPx
        val t = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)
        root.dispatchTouchEvent(down)
        idle(30) // by default shorter than the long-press timeout
        val held = System.currentTimeMillis() + holdMs - 30
        while (System.currentTimeMillis() < held) { idle(50); Thread.sleep(20) }
        val up = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0)
        root.dispatchTouchEvent(up)
        idle()
        down.recycle(); up.recycle()
    }

    /**
     * Runs the main looper, including delayed tasks (Choreographer frames, animations) for [ms], a frame at a time.
     * Each frame also does what a device's draw pass does: Compose lays out changed content when it draws (it only
     * invalidates), and Robolectric draws nothing, so without this a Scaffold's or NavHost's new content would never
     * be measured, composed or seen.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle(ms: Long = 1000) {
        repeat(((ms + 15) / 16).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            WindowManagerGlobal.getInstance().windowViews.flatMap(::composeRoots).forEach { it.measureAndLayoutForTest() }
        }
    }

    /** Draws every window, each at its place on the screen, into a bitmap (needs @GraphicsMode(NATIVE)); writes a PNG. */
    fun screenshot(activity: Activity, file: File): File {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val at = IntArray(2)
        windows(activity).forEach { w ->
            w.getLocationOnScreen(at)
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); w.draw(canvas); canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
