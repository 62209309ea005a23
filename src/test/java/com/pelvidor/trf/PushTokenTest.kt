package com.pelvidor.trf

import android.content.Intent
import com.pelvidor.trf.fcm.TokenSender
import com.pelvidor.trf.receivers.BootReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    private val server = startServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun startSavesTheTokenHandsItToThePageAndPostsItForTheStoredUser() {
        prefs.edit().putString("user_id", "42").commit()
        val webView = launch().get().webView
        val token = prefs.getString("fcm_token", null)!!
        idleUntil { server.tokens["42"] == token }

        shadowOf(webView).webViewClient.onPageFinished(webView, baseUrl)
        idle(0)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("sessionStorage.setItem('android_fcm_token', '$token')"))
    }

    @Test
    fun loginStoresTheSessionAndPostsTheTokenAndLogoutEndsIt() {
        val webView = launch().get().webView
        val bridge = shadowOf(webView).getJavascriptInterface("Android") as MainActivity.WebAppInterface

        bridge.onLoginSuccess("77")
        assertEquals("77", prefs.getString("user_id", null))
        assertTrue(prefs.getBoolean("has_active_session", false))
        idleUntil { server.tokens["77"] == prefs.getString("fcm_token", null) }

        bridge.log("User logged out")
        assertFalse(prefs.getBoolean("has_active_session", true))
        bridge.onLoginSuccess("77")
        bridge.onLogout()
        assertFalse(prefs.getBoolean("has_active_session", true))
    }

    @Test
    fun paymentBridgeLoadsTheRedirectAndShowsTheOutcome() {
        val webView = launch().get().webView
        val bridge = shadowOf(webView).getJavascriptInterface("Android") as MainActivity.WebAppInterface
        bridge.handlePaymentRedirect(baseUrl + "deposit")
        bridge.paymentCompleted("success", "Payment received")
        idle(0)
        assertEquals(baseUrl + "deposit", shadowOf(webView).lastLoadedUrl)
        assertEquals("Payment received", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bootCompletedSavesTheTokenAndPostsItWithTheStoredUser() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        idle(0)
        assertNull(prefs.getString("fcm_token", null))

        prefs.edit().putString("user_id", "9").commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleUntil { server.tokens["9"] != null }
        assertEquals(prefs.getString("fcm_token", null), server.tokens["9"])
    }

    @Test
    fun aTokenTheServerRefusesIsNotRecorded() {
        TokenSender.sendTokenToServer(app, "")
        idleUntil { ShadowLog.getLogsForTag("TokenSender").any { "Server reported error: Token is required" in it.msg } }
        assertTrue(server.tokens.isEmpty())
    }
}
