package com.pelvidor.trf

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.pelvidor.trf.updater.AppUpdateChecker
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInServer
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {

    private lateinit var server: StandInServer

    @After
    fun stopServer() = server.stop()

    private fun updateDialog(): AlertDialog {
        idle(2000)
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun twoSecondsAfterTheMainScreenAnAvailableUpdateOpensTheDialog() {
        server = startServer(latestVersion = 2)
        launch()
        val dialog = updateDialog()
        assertEquals("Version 2 is available.", shadowOf(dialog).message)
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle(0)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aFailingEndpointFallsThroughToTheNextAndAllFailingIsReported() {
        server = startServer(latestVersion = 3, minimumVersion = 2)
        val results = mutableListOf<String>()
        val callback = object : AppUpdateChecker.UpdateCheckCallback {
            override fun onUpdateCheckComplete(updateAvailable: Boolean, updateRequired: Boolean, updateUrl: String, updateMessage: String) {
                results += "$updateAvailable $updateRequired $updateMessage"
            }

            override fun onUpdateCheckFailed(errorMessage: String) {
                results += "failed: $errorMessage"
            }
        }
        // Down one endpoint at a time: the encrypted one, then the HTML one answers
        for ((down, answers) in listOf("direct" to 1, "api" to 2)) {
            server.server.removeContext("/passd/app_version_$down.php")
            AppUpdateChecker(app, false).checkForUpdates(callback)
            idleUntil { results.size == answers }
            assertEquals("true true Version 3 is required to keep playing.", results.last())
        }
        server.server.removeContext("/passd/app_version.html")
        AppUpdateChecker(app, false).checkForUpdates(callback)
        idleUntil { results.size == 3 }
        assertEquals("failed: HTTP error code: 404", results.last())
    }

    @Test
    fun aRequiredUpdateCannotBeDismissedAndUpdateDownloadsAndInstalls() {
        val apk = Files.createTempFile("update", ".apk")
        Files.write(apk, byteArrayOf(0x50, 0x4b, 3, 4, 42))
        server = startServer(latestVersion = 3, minimumVersion = 2, apk = apk)
        val controller = launch()
        val activity = controller.get()
        val dialog = updateDialog()
        assertEquals("Version 3 is required to keep playing.", shadowOf(dialog).message)
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(Files.readAllBytes(apk), activity.contentResolver.openInputStream(install.data!!)!!.readBytes())
        assertTrue(dialog.isShowing)

        controller.pause().stop().destroy()
        assertFalse(dialog.isShowing)
    }
}
