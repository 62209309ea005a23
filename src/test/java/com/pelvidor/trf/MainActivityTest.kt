package com.pelvidor.trf

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebSettings
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsSplashThenLoadsTheSite() {
        goOnline()
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.appLogo).visibility)
        idle(2000)
        val webView = controller.get().webView
        assertEquals(baseUrl, shadowOf(webView).lastLoadedUrl)
        assertFalse(webView.settings.allowFileAccessFromFileURLs || webView.settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
    }

    @Test
    fun offlineShowsErrorRetryLoadsAndLaterErrorsShowErrorLoading() {
        val activity = launch(online = false).get()
        val errorLayout = activity.findViewById<View>(R.id.errorLayout)
        val errorText = activity.findViewById<TextView>(R.id.errorText)
        assertEquals(View.VISIBLE, errorLayout.visibility)
        assertEquals(activity.getString(R.string.no_internet), errorText.text.toString())

        activity.findViewById<View>(R.id.retryButton).performClick()
        val webView = activity.webView
        assertEquals(View.GONE, errorLayout.visibility)
        assertEquals(baseUrl, shadowOf(webView).lastLoadedUrl)

        val loadError = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // Before the first load finishes an error reloads; after it, the error screen shows
        val client = shadowOf(webView).webViewClient
        client.onReceivedError(webView, request(baseUrl), loadError)
        idle(1000)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        client.onPageFinished(webView, baseUrl)
        client.onReceivedError(webView, request(baseUrl), loadError)
        assertEquals(View.VISIBLE, errorLayout.visibility)
        assertEquals(activity.getString(R.string.error_loading), errorText.text.toString())
    }

    @Test
    fun linksOpenMessengersAndBrowserOutsideAndTheSiteInside() {
        val activity = launch().get()
        val webView = activity.webView
        val client = shadowOf(webView).webViewClient

        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://wa.me/8801")))
        val messenger = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, messenger.action)
        assertEquals("https://wa.me/8801", messenger.dataString)
        assertTrue(messenger.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        for (url in listOf("https://sandbox.uddoktapay.com/checkout", baseUrl + "deposit", baseUrl + "lobby", "javascript:void(0)", "https://shop.vendor-two.example/")) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url)))
        }
        assertNull(shadowOf(activity).nextStartedActivity)

        for (url in listOf("https://news.example/", "https://news.example/checkout?from=vendor-two.example")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
        }

        // A scheme that no app opens is dropped, not a crash
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("unknown-app://open")))
    }

    @Test
    fun pullToRefreshReloadsIndexPagesButNotChatWhereItIsOff() {
        val activity = launch().get()
        val webView = activity.webView
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener

        refresh.onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        val chat = baseUrl + "match/chat?id=7"
        webView.loadUrl(chat)
        shadowOf(webView).webViewClient.onPageFinished(webView, chat)
        assertFalse(swipe.isEnabled)
        swipe.isRefreshing = true
        refresh.onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun windowOpenShowsPopupThatCloseRemoves() {
        val activity = launch().get()
        val webView = activity.webView
        val root = activity.findViewById<ViewGroup>(R.id.swipeRefreshLayout).parent as ViewGroup
        val transport = webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)

        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, message))
        idle(100)
        val popup = transport.webView.parent as FrameLayout
        val close = popup.getChildAt(1) as Button
        assertEquals(listOf(root.width, root.height), listOf(popup.width, popup.height))
        assertTrue(root.width > 0 && close.width > 0 && close.height > 0)
        assertEquals("Close", close.text.toString())
        close.performClick()
        assertNull(popup.parent)
    }

    @Test
    fun fileUploadAsksPermissionsThenChooserAndHandsBackPickOrNull() {
        val activity = launch().get()
        val webView = activity.webView
        val chrome = shadowOf(webView).webChromeClient
        val results = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { results += it }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val permissions = arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA)

        // Missing permissions are asked for; a denial gives the page null
        assertTrue(chrome.onShowFileChooser(webView, callback, params))
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(permissions, asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, permissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals(listOf<Array<Uri>?>(null), results)

        // Granted when asked, the chooser offers the gallery and the camera, which writes through the FileProvider
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        assertTrue(chrome.onShowFileChooser(webView, callback, params))
        shadowOf(activity.application).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, permissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        assertEquals("com.pelvidor.trf.provider", camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.authority)

        val picked = Uri.parse("content://media/external/images/media/5")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), results[1])

        // With the permissions the chooser opens at once
        assertTrue(chrome.onShowFileChooser(webView, callback, params))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(results[2])
    }

    @Test
    fun certificateErrorsCancelOnPaymentPagesAndAskElsewhere() {
        val activity = launch().get()
        val webView = activity.webView
        val client = shadowOf(webView).webViewClient
        val answers = mutableListOf<String>()
        val handler = object : SslErrorHandler() {
            override fun proceed() { answers += "proceed" }
            override fun cancel() { answers += "cancel" }
        }
        val error: SslError? = null

        webView.loadUrl(baseUrl + "deposit")
        client.onReceivedSslError(webView, handler, error)
        assertEquals(listOf("cancel"), answers)

        webView.loadUrl(baseUrl + "lobby")
        client.onReceivedSslError(webView, handler, error)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Security Warning", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertEquals(listOf("cancel", "cancel"), answers)
    }

    @Test
    fun deviceInfoGivesAndroidIdElseOnePersistentIdAsJson() {
        val activity = launch().get()
        val resolver = activity.contentResolver
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "5e1f0a")
        val bridge = shadowOf(activity.webView).getJavascriptInterface("DeviceInfo") as DeviceInfo
        val json = JSONObject(bridge.allDeviceInfo)
        assertEquals("5e1f0a", json.getString("deviceId"))
        for (key in listOf("model", "manufacturer", "androidVersion", "brand", "hardware")) {
            assertTrue(key, json.has(key))
        }

        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val persistent = DeviceInfo(activity).deviceId
        assertNotEquals("9774d56d682e549c", persistent)
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, null)
        assertEquals(persistent, DeviceInfo(activity).deviceId)
    }

    @Test
    @Config(shadows = [ScriptRecordingWebView::class])
    fun eachLoadInjectsTheScriptsAndLoginDetectionOnLoginPages() {
        val activity = launch().get()
        val webView = activity.webView
        val scripts = Shadow.extract<ScriptRecordingWebView>(webView).scripts
        val client = shadowOf(webView).webViewClient

        client.onPageFinished(webView, baseUrl + "login.php")
        idle(500)
        for (asset in listOf("responsive-fixes.js", "payment-handler.js", "image-compressor.js")) {
            assertTrue(asset, "javascript:" + activity.assets.open(asset).reader().readText() in scripts)
        }
        for (part in listOf("Android.onLoginSuccess", "keepSessionAlive", "checkLogoutStatus", "upload fix injected")) {
            assertTrue(part, scripts.any { part in it })
        }

        scripts.clear()
        client.onPageFinished(webView, baseUrl + "lobby")
        idle(500)
        assertTrue(scripts.any { "keepSessionAlive" in it })
        assertTrue(scripts.none { "Android.onLoginSuccess" in it })
    }

    @Test
    fun deepLinksAndNotificationUrlsOpenInTheWebView() {
        val link = baseUrl + "match/42"
        assertEquals(link, shadowOf(launch(Intent(Intent.ACTION_VIEW, Uri.parse(link))).get().webView).lastLoadedUrl)

        val tapped = baseUrl + "wallet"
        val controller = launch(Intent(Intent.ACTION_MAIN).putExtra("url", tapped))
        val webView = controller.get().webView
        assertEquals(tapped, shadowOf(webView).lastLoadedUrl)

        shadowOf(webView).webViewClient.onPageFinished(webView, tapped)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        assertEquals(link, shadowOf(webView).lastLoadedUrl)

        // Another app's URL off the site is not loaded
        controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra("url", "https://elsewhere.example/"))
        assertEquals(link, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun resumeAfterTenMinutesWithSessionRefreshesIt() {
        val controller = launch()
        val webView = controller.get().webView
        (shadowOf(webView).getJavascriptInterface("Android") as MainActivity.WebAppInterface).onLoginSuccess("7")
        val refresh = "Refreshing session after app resume"

        controller.pause().resume()
        assertFalse(shadowOf(webView).lastEvaluatedJavascript.orEmpty().contains(refresh))

        controller.pause()
        val paused = prefs.getLong("app_paused_timestamp", 0)
        prefs.edit().putLong("app_paused_timestamp", paused - 11 * 60 * 1000).commit()
        controller.resume()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains(refresh))
    }

    @Test
    fun backGoesBackInTheWebViewElseCloses() {
        val activity = launch().get()
        val webView = activity.webView
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationPermissionIsAskedOrExplainedFirst() {
        val permission = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch().get()
        idle(2000)
        assertArrayEquals(permission, shadowOf(activity).lastRequestedPermission.requestedPermissions)

        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission[0], true)
        val explained = launch().get()
        idle(2000)
        assertNull(shadowOf(explained).lastRequestedPermission)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.notification_permission_title), shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertArrayEquals(permission, shadowOf(explained).lastRequestedPermission.requestedPermissions)
    }
}
