package com.pelvidor.trf

import android.content.Context
import standin.StandInServer
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

val app: Context get() = RuntimeEnvironment.getApplication()
val baseUrl: String get() = app.getString(R.string.web_url)
val prefs get() = app.getSharedPreferences("ludo_prefs", Context.MODE_PRIVATE)
val MainActivity.webView: WebView get() = findViewById(R.id.webView)

/** MainActivity started as the launcher starts it, past its splash; online unless told */
fun launch(
    intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
    online: Boolean = true
): ActivityController<MainActivity> {
    if (online) goOnline()
    // FileProvider keeps the roots it found in an earlier test, whose folders are gone
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    idle(2000)
    return controller
}

fun goOnline() {
    val connectivity = app.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper until work on other threads makes the condition hold */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The stand-in server on web_url's port */
fun startServer(latestVersion: Int = 1, minimumVersion: Int = 1, apk: Path = Files.createTempFile("update", ".apk")) =
    StandInServer(URI(baseUrl).port, latestVersion, minimumVersion, apk)

fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Keeps every script the WebView is asked to run */
@Implements(WebView::class)
class ScriptRecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}
