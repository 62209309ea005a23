package com.pelvidor.trf

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start (README): MainActivity from the launcher's MAIN/LAUNCHER intent under Robolectric,
 * past its splash and the update check; prints what the screen then shows.
 * Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val activity = launch().get()
        // The notification permission and the update check come 2 s after the main screen
        idle(2000)
        val deadline = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle(0)
        }

        println("WebView loaded: " + shadowOf(activity.webView).lastLoadedUrl)
        println("Visible views:")
        printVisible(activity.window.decorView, "  ")
        for (dialog in ShadowDialog.getShownDialogs().filter { it.isShowing }) {
            val alert = dialog as? AlertDialog
            println("Dialog: " + (alert?.let { "${shadowOf(it).title}: ${shadowOf(it).message}" } ?: dialog))
        }
        if (ShadowToast.shownToastCount() > 0) {
            println("Toast: " + ShadowToast.getTextOfLatestToast())
        }
        shadowOf(activity).lastRequestedPermission?.let {
            println("Permission asked: " + it.requestedPermissions.joinToString())
        }
    }

    private fun printVisible(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id != View.NO_ID && view.resources.getResourcePackageName(view.id) == view.context.packageName)
            " #" + view.resources.getResourceEntryName(view.id) else ""
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        val shown = name.isNotEmpty() || text.isNotEmpty()
        if (shown) println(indent + view.javaClass.simpleName + name + text)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printVisible(view.getChildAt(i), if (shown) "$indent  " else indent)
        }
    }
}
