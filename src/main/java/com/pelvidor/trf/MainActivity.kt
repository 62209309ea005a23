/*
 * Hosts the site named by the web_url string resource in one full-screen WebView, shown after a
 * pulse-animated splash layout that stays up for two seconds. When that delay ends, the main
 * layout is inflated and its views bound, setupWebView configures settings and clients,
 * handleIntent picks a start URL, and loadWebView loads currentUrl. Half a second after every
 * finished page, a batch of scripts is injected. Those scripts call back into WebAppInterface,
 * which records login and logout state in the "ludo_prefs" shared preferences; loadWebView,
 * onResume and the FCM token flow read that state. File uploads move through a permission check, a
 * chooser intent and onActivityResult, with filePathCallback held across all three steps.
 */
package com.pelvidor.trf

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.pelvidor.trf.fcm.TokenSender
import com.pelvidor.trf.updater.AppUpdateChecker
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Views are bound only after the splash delay, or in the splash fallback path, so code that can
 * run earlier, such as onResume, onBackPressed, onDestroy and handleIntent, checks
 * ::webView.isInitialized before touching the WebView.
 */
class MainActivity : AppCompatActivity() {
    
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorLayout: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var retryButton: Button
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * This Lottie view sits in activity_main and is hidden as soon as it is bound; the splash the
     * user sees comes from the separate splash_screen layout and its pulse animation.
     */
    private lateinit var splashAnimation: LottieAnimationView

    /**
     * Upload callback from the WebView for the current file input. Cancel, denial, error and
     * result paths answer it with onReceiveValue, passing null when there is no file, and then
     * clear the field so a later chooser starts fresh.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Request code passed to startActivityForResult in openFileChooser; onActivityResult handles
     * only this code and hands any other to super.
     */
    private val INPUT_FILE_REQUEST_CODE = 1
    /**
     * Holds a "file:" URI string for the temp photo made for the camera intent. onActivityResult
     * uses it as the upload result when the returned intent carries no data string.
     */
    private var cameraPhotoPath: String? = null
    /**
     * Set only while a permission request is pending for an upload; the permission launcher reads
     * it to resume, and openFileChooser clears it.
     */
    private var fileChooserParams: WebChromeClient.FileChooserParams? = null
    
    /**
     * Read from resources in onCreate. A startsWith check against this prefix decides which deep
     * links, notification URLs and navigations stay in the WebView.
     */
    private var baseUrl: String = ""
    /**
     * The URL loadWebView loads. It starts as baseUrl, and handleIntent replaces it when a link
     * arrives before the first page has loaded.
     */
    private var currentUrl: String = ""
    /**
     * Set true by onPageFinished or by progress reaching 85 and never set back to false in this
     * class. It decides whether main-frame errors retry or show the error layout, whether the 8
     * second timeout reloads, and whether incoming URLs load at once or are stored.
     */
    private var isPageLoaded = false
    /**
     * Latest known FCM token, from preferences or Firebase, pushed into each finished page through
     * TokenSender.
     */
    private var fcmToken: String? = null

    // App update checker
    private var appUpdateChecker: AppUpdateChecker? = null

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Milliseconds the splash layout stays up before showSplashAnimation swaps in
         * activity_main.
         */
        private const val SPLASH_DISPLAY_TIME = 2000L
    }

    /**
     * Registered as a property initializer so it exists before the activity is started, which the
     * Activity Result API requires. The outcome for the notification permission is only logged.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            Log.d(TAG, "Notification permission granted")
        } else {
            Log.d(TAG, "Notification permission denied")
        }
    }

    /**
     * Receives a map of permission to granted flag. One denial is enough to fail the whole
     * request. For example, {CAMERA=true, READ_MEDIA_IMAGES=false} leaves allGranted false, which
     * shows a toast and answers any pending upload with null.
     */
    private val multiplePermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        var allGranted = true
        permissions.entries.forEach { (permission, isGranted) ->
            Log.d(TAG, "$permission permission: ${if (isGranted) "granted" else "denied"}")
            if (!isGranted) {
                allGranted = false
            }
        }
        
        // On full grant, resumes the upload that onShowFileChooser parked. Both the callback and
        // the saved params must be present, so a grant with no pending upload does nothing more.
        if (allGranted) {
            Log.d(TAG, "All file permissions granted")
            // If we have a pending file chooser request, try to open it now
            if (filePathCallback != null && fileChooserParams != null) {
                try {
                    Log.d(TAG, "Opening file chooser after permissions granted")
                    openFileChooser(filePathCallback!!, fileChooserParams!!)
                } catch (e: Exception) {
                    Log.e(TAG, "Error opening file chooser after permissions", e)
                    filePathCallback?.onReceiveValue(null)
                    filePathCallback = null
                    fileChooserParams = null
                }
            }
        } else {
            Log.w(TAG, "Some file permissions were denied")
            Toast.makeText(this, "File access permissions are required to upload files", Toast.LENGTH_LONG).show()
            
            // Notify the web page that permissions were denied
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
            fileChooserParams = null
        }
    }

    /**
     * installSplashScreen has to run before super.onCreate, as the core splash screen library
     * expects. No content view is set here; showSplashAnimation sets the splash layout and posts
     * the real setup, so no lateinit view is bound when onCreate returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Install splash screen before calling super.onCreate()
        installSplashScreen()

        super.onCreate(savedInstanceState)

        // Hide the action bar for splash screen
        supportActionBar?.hide()
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Load URL from strings.xml
        baseUrl = getString(R.string.web_url)
        // Default start URL; handleIntent may overwrite it later with a deep link or notification
        // URL before loadWebView reads it.
        currentUrl = baseUrl

        // Show splash animation instead of loading web content immediately
        showSplashAnimation()
    }

    // Handle intents delivered while the activity is already running
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Links that arrive while the activity already exists go through the same filter. If the
        // first page has loaded they are opened at once; otherwise they only replace currentUrl.
        handleIntent(intent)
    }

    /**
     * Handle deep links and notification clicks
     */
    private fun handleIntent(intent: Intent) {
        val action = intent.action
        val data = intent.data

        // Handle deep links, on the site alone
        if (Intent.ACTION_VIEW == action && data != null && data.toString().startsWith(baseUrl)) {
            val url = data.toString()
            Log.d(TAG, "Deep link received: $url")

            // Load the URL in WebView
            if (::webView.isInitialized && isPageLoaded) {
                webView.loadUrl(url)
            } else {
                // Store URL to load after WebView is initialized
                currentUrl = url
            }
        }

        // Handle notification clicks
        if (intent.extras != null) {
            val urlFromNotification = intent.getStringExtra("url")
            // Notification extras pass the same baseUrl prefix check as deep links before anything
            // is loaded.
            if (urlFromNotification != null && urlFromNotification.startsWith(baseUrl)) {
                Log.d(TAG, "URL from notification: $urlFromNotification")

                // Load the URL in WebView
                if (::webView.isInitialized && isPageLoaded) {
                    webView.loadUrl(urlFromNotification)
                } else {
                    // Store URL to load after WebView is initialized
                    currentUrl = urlFromNotification
                }
            }
        }
    }

    private fun showSplashAnimation() {
        // Runs in two phases: the splash layout now, and the full WebView setup after
        // SPLASH_DISPLAY_TIME on the main looper. If inflating the splash throws, the catch binds
        // the main layout at once.
        try {
            // Inflate a custom splash layout with only the modern animation
            setContentView(R.layout.splash_screen)

            // Start the pulse animation
            val appLogo = findViewById<ImageView>(R.id.appLogo)
            val pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.pulse_animation)
            // The pulse animation is only visual. Setup waits for the fixed delay, not for the
            // animation to end.
            appLogo.startAnimation(pulseAnimation)

            Log.d(TAG, "Splash animation started")

            // After animation ends, show the main content
            Handler(Looper.getMainLooper()).postDelayed({
                // Order matters here. Views are bound before setupWebView uses them, and
                // handleIntent runs before loadWebView so a stored deep link becomes the first URL
                // loaded. A failure anywhere in this block is logged, and the remaining steps are
                // skipped.
                try {
                    // Initialize the main content layout
                    setContentView(R.layout.activity_main)

                    // Initialize views
                    webView = findViewById(R.id.webView)
                    progressBar = findViewById(R.id.progressBar)
                    errorLayout = findViewById(R.id.errorLayout)
                    errorText = findViewById(R.id.errorText)
                    retryButton = findViewById(R.id.retryButton)
                    swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
                    splashAnimation = findViewById(R.id.splashAnimation)
                    // Hidden as soon as it is bound; nothing in this class shows it again.
                    splashAnimation.visibility = View.GONE

                    // Setup SwipeRefreshLayout
                    swipeRefreshLayout.setOnRefreshListener {
                        // Check if the current page is a chat window
                        val currentUrl = webView.url ?: ""
                        // Any URL that contains "chat" counts as a chat window, which already
                        // includes "match/chat". A null webView.url becomes an empty string and is
                        // not treated as chat.
                        val isChatWindow = currentUrl.contains("match/chat") || currentUrl.contains("chat")

                        if (isChatWindow) {
                            // Don't refresh if it's a chat window, just dismiss the refresh animation
                            swipeRefreshLayout.isRefreshing = false
                            return@setOnRefreshListener
                        }

                        // Check if the current page is the index/home page
                        val isIndexPage = currentUrl.endsWith("/") ||
                                currentUrl.endsWith("lobby") ||
                                currentUrl.endsWith("index.php")

                        if (isIndexPage) {
                            // Reload the page
                            webView.reload()
                        } else {
                            // Just dismiss the refresh animation for other pages
                            swipeRefreshLayout.isRefreshing = false
                        }
                    }

                    // Setup retry button
                    retryButton.setOnClickListener {
                        // Retry runs the full load path again: it hides the error layout, reloads
                        // currentUrl and arms a new timeout.
                        loadWebView()
                    }

                    // Setup WebView
                    setupWebView()

                    // Handle any intent data
                    handleIntent(intent)

                    // Check internet connection and load URL
                    if (isNetworkAvailable()) {
                        // With no network reported, the error layout is shown right away instead
                        // of starting a load that would fail.
                        loadWebView()
                    } else {
                        showErrorMessage(getString(R.string.no_internet))
                    }

                    // Initialize FCM token
                    getFcmToken()

                    // Initialize the app update checker
                    appUpdateChecker = AppUpdateChecker(this, false)

                    // Request notification permission for Android 13+
                    Handler(Looper.getMainLooper()).postDelayed({
                        // Runs 2000 ms after the main layout appears, about four seconds after
                        // launch, so permission and update dialogs do not cover the first page
                        // load.
                        requestNotificationPermission()

                        // Check for app updates after a short delay
                        checkForUpdates()
                    }, 2000)

                    Log.d(TAG, "Splash animation ended")
                } catch (e: Exception) {
                    // Any exception in the delayed setup is logged only; the activity keeps
                    // whatever layout was set before the failure.
                    Log.e(TAG, "Error hiding splash animation", e)
                }
            }, SPLASH_DISPLAY_TIME)

        } catch (e: Exception) {
            // If the splash layout cannot be set up, this binds the same views as the delayed path
            // so later lateinit reads do not throw.
            Log.e(TAG, "Error showing splash animation", e)
            // Fallback to regular layout if animation fails
            setContentView(R.layout.activity_main)
            webView = findViewById(R.id.webView)
            progressBar = findViewById(R.id.progressBar)
            errorLayout = findViewById(R.id.errorLayout)
            errorText = findViewById(R.id.errorText)
            retryButton = findViewById(R.id.retryButton)
            swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
            splashAnimation = findViewById(R.id.splashAnimation)
            splashAnimation.visibility = View.GONE
        }
    }

    /**
     * Must run after the views are bound, because it configures webView and both clients refer to
     * progressBar and swipeRefreshLayout. It also registers the "Android" and "DeviceInfo"
     * JavaScript objects that injected scripts call.
     */
    private fun setupWebView() {
        webView.settings.apply {
            // Enable JavaScript
            javaScriptEnabled = true
            
            // Enable localStorage and sessionStorage
            domStorageEnabled = true
            // DOM storage is needed by injected scripts that use sessionStorage and localStorage,
            // such as the logout detector and the upload fix.
            databaseEnabled = true
            
            // Set viewport to fit screen
            useWideViewPort = true
            // A wide viewport with overview mode fits the page to the screen width, and zoom is
            // turned off so pinch gestures do nothing.
            loadWithOverviewMode = true
            setSupportZoom(false)
            displayZoomControls = false
            builtInZoomControls = false
            
            // Enable file access for uploads
            allowFileAccess = true
            allowContentAccess = true
            // File and content URIs can be read for uploads, but pages loaded from file URLs
            // cannot reach other files or origins.
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            
            // Other optimizations
            mediaPlaybackRequiresUserGesture = false
            offscreenPreRaster = false
            // LOAD_DEFAULT uses cached content when HTTP cache headers allow it; it is set again
            // further down with the same value.
            cacheMode = WebSettings.LOAD_DEFAULT
            
            // Set safe browsing (API 26+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Only API 26 and later has this setting, so older devices skip it.
                safeBrowsingEnabled = false
            }

            // Image settings
            loadsImagesAutomatically = true
            // An HTTPS page may not load HTTP subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            // Set render priority on older versions
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // setRenderPriority is deprecated and has no effect from API 18 on; it is applied
                // only below API 28.
                @Suppress("DEPRECATION")
                setRenderPriority(WebSettings.RenderPriority.HIGH)
            }

            // Enable cookies, including third-party cookies
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
            // Third-party cookies are enabled per WebView, while accepting cookies at all is a
            // process-wide setting on the shared CookieManager.
            CookieManager.getInstance().setAcceptCookie(true)

            // Set database storage
            try {
                // Sets the Web SQL database path to a private app directory; an exception is
                // logged, and the other settings still apply.
                @Suppress("DEPRECATION")
                databasePath = this@MainActivity.getDir("databases", MODE_PRIVATE).path
            } catch (e: Exception) {
                Log.e(TAG, "Error setting database path: ${e.message}")
            }

            // Cache settings
            cacheMode = WebSettings.LOAD_DEFAULT

            // Allow popups and multiple windows
            domStorageEnabled = true
            // Multiple-window support routes window.open and target=_blank through onCreateWindow
            // below, instead of reusing the main WebView.
            setJavaScriptCanOpenWindowsAutomatically(true)
            setSupportMultipleWindows(true)

            // Enable debugging for WebView inspection
            WebView.setWebContentsDebuggingEnabled(true)
        }
        
        // Scrolling behavior
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        // Over-scroll glow is off and nested scrolling is disabled, so the WebView does not pass
        // scroll deltas to its parent.
        webView.isNestedScrollingEnabled = false
        
        // Scroll bars
        webView.isVerticalScrollBarEnabled = true
        // Only the vertical scroll bar is drawn.
        webView.isHorizontalScrollBarEnabled = false

        webView.webViewClient = object : WebViewClient() {
            // For each finished page this hides the spinner, toggles pull-to-refresh, marks the
            // page loaded, pushes the FCM token, and injects scripts after a delay.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d(TAG, "Page loaded: $url")
                progressBar.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false

                // Disable SwipeRefreshLayout on chat pages
                if (url?.contains("match/chat") == true || url?.contains("chat") == true) {
                    // Pull-to-refresh is turned off on chat pages, using the same "chat" substring
                    // test as the refresh listener, and turned back on for every other page.
                    swipeRefreshLayout.isEnabled = false
                    Log.d(TAG, "Disabled SwipeRefreshLayout for chat page")
                } else {
                    swipeRefreshLayout.isEnabled = true
                    Log.d(TAG, "Enabled SwipeRefreshLayout for non-chat page")
                }

                webView.visibility = View.VISIBLE
                // Setting this flag makes later main-frame errors show the error layout instead of
                // retrying.
                isPageLoaded = true

                // Send FCM token to the web page if available
                fcmToken?.let { token ->
                    // Use the TokenSender class to send the token
                    TokenSender.sendTokenViaWebView(webView, token)
                }

                // Inject our custom JavaScript after a short delay
                Handler(Looper.getMainLooper()).postDelayed({
                    // Inject login success detection script when on login page
                    if (url?.contains("login") == true || url?.contains("signup") == true) {
                        // The 500 ms delay gives page scripts time to build the DOM these scripts
                        // query. Only login and signup pages get the login detector; every page
                        // gets the remaining scripts, in this order.
                        injectLoginSuccessDetection()
                    }

                    injectResponsiveFixes()
                    injectPaymentHandler()
                    injectSessionKeepAlive()
                    injectLogoutDetection()

                    // Inject image compression script
                    injectImageCompressor()

                    // Inject upload fix script for Android
                    injectUploadFix()
                }, 500)
            }
            
            // Only main-frame failures count; errors for images or scripts inside the page are
            // passed to super and otherwise ignored.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                if (request?.isForMainFrame == true) {
                    Log.e(TAG, "WebView error: ${error?.description}")
                    
                    // Retry if the first load hasn't completed yet
                    if (!isPageLoaded) {
                        // Before the first successful load, each main-frame error schedules a
                        // reload after one second and no error is shown. Once isPageLoaded is
                        // true, the error layout is shown instead.
                        Log.d(TAG, "First load failed, trying again...")
                        Handler(Looper.getMainLooper()).postDelayed({
                            webView.reload()
                        }, 1000)
                    } else {
                        showErrorMessage(getString(R.string.error_loading))
                    }
                }
            }
            
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Log the error for debugging
                Log.e(TAG, "SSL Error: ${error?.toString()}")

                // For payment URLs, use the platform's default handling of SSL errors
                val currentUrl = view?.url ?: ""
                // When the shown URL matches one of the payment hosts or contains "payment",
                // "checkout" or "deposit", super's default handling applies, which cancels the
                // load without a dialog.
                if (currentUrl.contains("billing.vendor-one.example") ||
                    currentUrl.contains("uddoktapay") ||
                    currentUrl.contains("payment") ||
                    currentUrl.contains("checkout") ||
                    currentUrl.contains("deposit")) {
                    Log.d(TAG, "Cancelling load after SSL error for payment URL: $currentUrl")
                    super.onReceivedSslError(view, handler, error)
                    return
                }

                // Every other page gets a modal dialog, and both of its buttons call
                // handler.cancel(), so the load is cancelled whichever the user picks.
                // setCancelable(false) makes the user press a button.
                val builder = AlertDialog.Builder(this@MainActivity)
                builder.setTitle("Security Warning")
                builder.setMessage("The site's security certificate is not trusted, so the page was not loaded.")
                builder.setPositiveButton("Continue") { _, _ ->
                    // Continue without the page: an untrusted certificate is never accepted
                    handler?.cancel()
                }
                builder.setNegativeButton("Cancel") { _, _ ->
                    // Cancel the connection
                    handler?.cancel()
                }
                builder.setCancelable(false)
                builder.create().show()
            }
            
            // The checks run in order, and the first match wins: messaging app links open outside,
            // whole-host payment domains stay inside, then the baseUrl or javascript: prefix, then
            // related hosts, and everything else goes to another app. Returning false lets the
            // WebView load the URL itself; returning true means this code has handled it.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request makes toString give the string "null", which matches none of the
                // prefixes below and falls through to the external-intent path.
                val url = request?.url.toString()
                Log.d(TAG, "Loading URL: $url")

                // Handle WhatsApp, Telegram, and other app deep links
                if (url.startsWith("https://wa.me/") ||
                    url.startsWith("https://api.whatsapp.com/") ||
                    url.startsWith("https://t.me/") ||
                    url.startsWith("https://telegram.me/") ||
                    url.startsWith("https://links.vendor-three.example/")) {

                    // Try to open in external app
                    Log.d(TAG, "External app link detected, opening in external app: $url")
                    // The first attempt starts a new task; if it throws, a plain ACTION_VIEW
                    // intent is tried. If that also throws, false is returned so the WebView loads
                    // the link itself.
                    try {
                        // For app links, use ACTION_VIEW intent
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        // Open in a new task
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        return true
                    } catch (e: Exception) {
                        Log.e(TAG, "Error opening external app link", e)
                        // If app not installed, try opening in browser as fallback
                        try {
                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            startActivity(browserIntent)
                            return true
                        } catch (e2: Exception) {
                            Log.e(TAG, "Fallback browser open also failed", e2)
                            return false
                        }
                    }
                }

                // Handle payment URLs and related domains - ensure they load within WebView.
                // Hosts are matched whole, so no other site gets the bridges; the site's own payment pages load below
                val host = request?.url?.host ?: ""
                // Matches a host or any of its subdomains, compared as whole labels. For domain
                // "example.org", "example.org" and "pay.example.org" match, but "badexample.org"
                // does not, because the endsWith test needs the leading dot.
                val onHost = { domain: String -> host == domain || host.endsWith(".$domain") }
                if (onHost("billing.vendor-one.example") ||
                    onHost("uddoktapay.com")) {
                    Log.d(TAG, "Payment URL detected, loading in WebView: $url")
                    return false
                }

                // Let the WebView handle the base URL and javascript URLs
                if (url.startsWith(baseUrl) || url.startsWith("javascript")) {
                    return false
                }

                // Handle related domains - ensure they load within WebView
                if (onHost("vendor-one.example") ||
                    onHost("vendor-two.example")) {
                    Log.d(TAG, "Related domain URL, loading in WebView: $url")
                    return false
                }

                // Open all other external URLs in a browser
                Log.d(TAG, "External URL, opening in browser: $url")
                // Any URL not kept above is handed to another app. True is returned even when
                // ActivityNotFoundException is caught, so the WebView never loads such a URL
                // itself.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Log.e(TAG, "No app opens this URL: $url", e)
                }
                return true
            }
        }
        
        // Drives the progress bar and the isPageLoaded fallback, opens popup windows, and routes
        // file inputs to the chooser flow.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, progress: Int) {
                super.onProgressChanged(view, progress)
                // The bar shows only while progress is between 16 and 99 and hides at 100. For
                // example, 10 leaves it as it is, 50 shows it, and 100 hides it.
                if (progress < 100) {
                    if (progress > 15) {
                        progressBar.visibility = View.VISIBLE
                    }
                } else {
                    progressBar.visibility = View.GONE
                }

                // Mark page as loaded when progress is high enough
                if (progress >= 85 && !isPageLoaded) {
                    // Reaching 85 percent counts as loaded even before onPageFinished. This ends
                    // the first-load retry and stops the 8 second timeout from reloading.
                    isPageLoaded = true
                }
            }

            // Specifically handle window.open and javascript new windows
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                // Builds a second WebView for window.open, lays it over the main content in
                // swipeRefreshLayout's parent, and returns it through the transport message. The
                // popup keeps its own history and client, and it is removed only by its Close
                // button.
                Log.d(TAG, "onCreateWindow called, isDialog: $isDialog, isUserGesture: $isUserGesture")

                // Create a new WebView for the popup
                val newWebView = WebView(this@MainActivity)
                // The popup repeats the main settings it needs: JavaScript, storage, file and
                // content access, no mixed content, and nested window support.
                newWebView.settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    databaseEnabled = true
                    setSupportZoom(false)
                    allowFileAccess = true
                    allowContentAccess = true
                    loadsImagesAutomatically = true
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    javaScriptCanOpenWindowsAutomatically = true
                    setSupportMultipleWindows(true)
                }

                // Enable third-party cookies
                CookieManager.getInstance().setAcceptThirdPartyCookies(newWebView, true)

                // Set a WebViewClient to handle navigation in the popup
                newWebView.webViewClient = object : WebViewClient() {
                    // In the popup, URLs with payment words or related-domain substrings load in
                    // place, messaging links try an outside app, and every other URL also loads in
                    // place. Falling through to false therefore keeps the user inside the popup.
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        val url = request?.url.toString()
                        Log.d(TAG, "Popup WebView loading URL: $url")

                        // Handle payment URLs and related domains - ensure they load within WebView
                        if (url.contains("billing.vendor-one.example") ||
                            url.contains("uddoktapay") ||
                            url.contains("payment") ||
                            url.contains("checkout") ||
                            url.contains("deposit") ||
                            url.contains("vendor-one.example") ||
                            url.contains("vendor-two.example")) {
                            Log.d(TAG, "Loading URL in popup WebView: $url")
                            return false
                        }

                        // Handle WhatsApp, Telegram, and other app deep links
                        if (url.startsWith("https://wa.me/") ||
                            url.startsWith("https://api.whatsapp.com/") ||
                            url.startsWith("https://t.me/") ||
                            url.startsWith("https://telegram.me/") ||
                            url.startsWith("https://links.vendor-three.example/")) {

                            Log.d(TAG, "External app link in popup, opening in external app: $url")
                            // If the outside app cannot be started, the exception is logged and
                            // the method falls through to load the link inside the popup.
                            try {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)
                                return true
                            } catch (e: Exception) {
                                Log.e(TAG, "Error opening external app link from popup", e)
                            }
                        }

                        // Load the URL in the popup WebView
                        return false
                    }
                }

                // Create a container for the popup WebView
                val layout = FrameLayout(this@MainActivity)
                // The popup fills a FrameLayout that is added on top of the existing content; the
                // close button is added afterwards, so it is drawn above the popup.
                layout.addView(newWebView, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ))

                // Add a close button
                val closeButton = Button(this@MainActivity).apply {
                    text = "Close"
                    // The close button removes the popup WebView from its container, removes the
                    // container from the activity's content parent, and then destroys the WebView.
                    setOnClickListener {
                        // Remove the WebView from its parent
                        (this.parent as? FrameLayout)?.removeView(newWebView)
                        (swipeRefreshLayout.parent as ViewGroup).removeView(this.parent as? FrameLayout)
                        newWebView.destroy()
                    }
                }
                layout.addView(closeButton, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ))

                // Add the layout to the activity
                (swipeRefreshLayout.parent as ViewGroup).addView(layout, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))

                // Link the new WebView to the transport
                val transport = resultMsg?.obj as? WebView.WebViewTransport
                // Passing the new WebView through WebViewTransport and sending the message back is
                // how the platform ties the popup to the page's window.open call.
                transport?.webView = newWebView
                resultMsg?.sendToTarget()

                // True tells the WebView a window was created, so the opener waits for the
                // transport message sent above.
                return true
            }
            
            // Handle file upload
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Any earlier callback is answered with null before the new one is stored, so one
                // input cannot leave another waiting. The new callback is stored even when params
                // are missing.
                Log.d(TAG, "onShowFileChooser called")

                // Cancel any previous callback
                if (this@MainActivity.filePathCallback != null) {
                    this@MainActivity.filePathCallback?.onReceiveValue(null)
                    this@MainActivity.filePathCallback = null
                }

                this@MainActivity.filePathCallback = filePathCallback

                // Check if fileChooserParams is null
                if (fileChooserParams == null) {
                    // Without params the chooser cannot be built; returning false tells the
                    // WebView that no chooser was shown.
                    Log.e(TAG, "fileChooserParams is null")
                    return false
                }

                try {
                    Log.d(TAG, "File chooser triggered")

                    // Check permissions
                    val requiredPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        arrayOf(
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.CAMERA
                        )
                    } else {
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                        )
                    }

                    val allPermissionsGranted = requiredPermissions.all { permission ->
                        ContextCompat.checkSelfPermission(this@MainActivity, permission) == PackageManager.PERMISSION_GRANTED
                    }

                    // When any permission is missing, params are saved and the request is
                    // launched. True is returned so the page keeps waiting, and
                    // multiplePermissionsLauncher later opens the chooser or answers null.
                    if (!allPermissionsGranted) {
                        Log.d(TAG, "Requesting file permissions")
                        // Save the parameters for later use
                        this@MainActivity.fileChooserParams = fileChooserParams

                        // Show toast explaining why permissions are needed
                        Toast.makeText(
                            this@MainActivity,
                            "Please grant permissions to upload files",
                            Toast.LENGTH_SHORT
                        ).show()

                        // Request the permissions
                        multiplePermissionsLauncher.launch(requiredPermissions)
                        return true
                    }

                    // Permissions are already granted, open file chooser
                    if (filePathCallback != null) {
                        Log.d(TAG, "Opening file chooser with permissions granted")
                        openFileChooser(filePathCallback, fileChooserParams)
                        return true
                    }

                    return false
                } catch (e: Exception) {
                    // Any failure answers the callback with null so the page's file input is not
                    // left waiting.
                    Log.e(TAG, "Error in file chooser", e)
                    filePathCallback?.onReceiveValue(null)
                    return false
                }
            }
        }
        
        // Add JavaScript interface for communication with the WebView
        webView.addJavascriptInterface(WebAppInterface(this), "Android")
        
        // Add a device info interface to help with debugging
        webView.addJavascriptInterface(DeviceInfo(this), "DeviceInfo")
    }
    
    /**
     * Resets the view state, loads currentUrl, and arms an 8 second watchdog. The session check
     * only logs and does not change what gets loaded.
     */
    private fun loadWebView() {
        try {
            Log.d(TAG, "Loading WebView URL: $currentUrl")

            // Show loading state
            progressBar.visibility = View.VISIBLE
            errorLayout.visibility = View.GONE
            webView.visibility = View.VISIBLE
            
            // Check if we have a saved session
            val sharedPrefs = getSharedPreferences("ludo_prefs", MODE_PRIVATE)
            // This flag is written by WebAppInterface: true on login, false on logout or on a log
            // message that looks like a logout.
            val hasSession = sharedPrefs.getBoolean("has_active_session", false)
            
            if (hasSession) {
                Log.d(TAG, "Attempting to restore session")
                
                // Check if we have the remember_me cookie
                CookieManager.getInstance().flush()
                val cookies = CookieManager.getInstance().getCookie(baseUrl)
                // A simple substring test on the cookie header for the base URL. It only decides
                // which message is logged.
                val hasRememberMe = cookies?.contains("remember_me=true") == true
                
                if (hasRememberMe) {
                    Log.d(TAG, "Found remember_me cookie, session should persist")
                } else {
                    Log.d(TAG, "No remember_me cookie found, may need to log in again")
                }
            }
            
            webView.loadUrl(currentUrl)
            
            // Force a reload if the page hasn't loaded in time
            Handler(Looper.getMainLooper()).postDelayed({
                // Each call schedules its own check, so repeated retries can stack several pending
                // reloads. The check is skipped once progress or onPageFinished has set
                // isPageLoaded.
                if (!isPageLoaded) {
                    Log.w(TAG, "WebView load timeout - forcing reload")
                    webView.reload()
                }
            }, 8000) // 8 second timeout
        } catch (e: Exception) {
            Log.e(TAG, "Error loading WebView", e)
            showErrorMessage("Error loading page: ${e.message}")
        }
    }
    
    /**
     * Replaces the WebView with the error layout and stops both the spinner and the progress bar.
     * The retry button's loadWebView call reverses this.
     */
    private fun showErrorMessage(message: String) {
        progressBar.visibility = View.GONE
        swipeRefreshLayout.isRefreshing = false
        webView.visibility = View.GONE
        errorLayout.visibility = View.VISIBLE
        errorText.text = message
    }

    /**
     * Check for app updates using the AppUpdateChecker
     */
    private fun checkForUpdates() {
        // appUpdateChecker is created only in the delayed setup, so an early call just logs and
        // returns.
        if (appUpdateChecker == null) {
            Log.e(TAG, "AppUpdateChecker not initialized")
            return
        }

        Log.d(TAG, "Checking for app updates...")
        appUpdateChecker?.checkForUpdates(object : AppUpdateChecker.UpdateCheckCallback {
            override fun onUpdateCheckComplete(
                updateAvailable: Boolean,
                updateRequired: Boolean,
                updateUrl: String,
                updateMessage: String
            ) {
                Log.d(TAG, "Update check complete: available=$updateAvailable, required=$updateRequired")
                // A dialog appears only when an update is available; updateRequired, the URL and
                // the message are passed to showUpdateDialog unchanged.
                if (updateAvailable) {
                    // Show update dialog
                    appUpdateChecker?.showUpdateDialog(
                        this@MainActivity,
                        updateRequired,
                        updateUrl,
                        updateMessage
                    )
                }
            }

            override fun onUpdateCheckFailed(errorMessage: String) {
                Log.e(TAG, "Update check failed: $errorMessage")
                // No toast message - silent failure
            }
        })
    }
    
    /**
     * Checks only NET_CAPABILITY_INTERNET, not NET_CAPABILITY_VALIDATED, so a network that claims
     * internet access but has not been validated still counts as available. No active network, or
     * no capabilities for it, returns false.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Request notification permission for Android 13+ (API 33+)
     */
    private fun requestNotificationPermission() {
        // The runtime notification permission exists only from API 33. Below that, nothing is
        // requested. Above it, the code either does nothing because the permission is granted,
        // shows a rationale dialog first, or asks directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Permission already granted
                Log.d(TAG, "Notification permission already granted")
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // Show explanation to the user
                showNotificationPermissionRationale()
            } else {
                // Request the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // For older Android versions, notifications are enabled by default
    }

    /**
     * Request file and camera permissions
     */
    private fun requestFilePermissions() {
        // Requests the same permission set as onShowFileChooser, but there is no upload to resume,
        // so a grant only takes the launcher's logging path.
        val requiredPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.CAMERA
            )
        } else {
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            )
        }

        // Check if all permissions are already granted
        val allPermissionsGranted = requiredPermissions.all { permission ->
            ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        }

        if (!allPermissionsGranted) {
            multiplePermissionsLauncher.launch(requiredPermissions)
        } else {
            Log.d(TAG, "All file permissions already granted")
        }
    }

    /**
     * Show a dialog explaining why notifications are important
     */
    private fun showNotificationPermissionRationale() {
        // Allow starts the system permission request; Deny only closes the dialog, and the
        // permission stays ungranted.
        AlertDialog.Builder(this)
            .setTitle(R.string.notification_permission_title)
            .setMessage(R.string.notification_permission_message)
            .setPositiveButton(R.string.allow) { _, _ ->
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            .setNegativeButton(R.string.deny) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * Create a unique image file for the camera capture
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The name is "JPEG_" plus a local yyyyMMdd_HHmmss timestamp and "_", and createTempFile
        // appends random digits and ".jpg", so two photos taken in the same second still get
        // different files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // getExternalFilesDir can return null, and createTempFile then falls back to the default
        // temporary directory. That directory is outside the pictures folder the FileProvider URI
        // is built for.
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    /**
     * Handle activity result for file chooser
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the chooser's request code is handled here. If no callback is pending, for example
        // because it was already answered, the result is dropped.
        if (requestCode == INPUT_FILE_REQUEST_CODE) {
            if (filePathCallback == null) return

            var results: Array<Uri>? = null

            // A gallery pick returns a data string; a camera capture written to EXTRA_OUTPUT
            // returns no data, so the saved "file:" path is used instead. A cancel or non-OK
            // result sends null to the page.
            if (resultCode == Activity.RESULT_OK) {
                val dataString = data?.dataString
                if (dataString == null) {
                    // If there is no data, then we may have taken a photo
                    cameraPhotoPath?.let { path ->
                        results = arrayOf(Uri.parse(path))
                    }
                } else {
                    results = arrayOf(Uri.parse(dataString))
                }
            }

            // The callback is answered once and then cleared, so the next file input starts fresh.
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Open file chooser for WebView
     */
    private fun openFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ) {
        // Builds a chooser whose main intent is an image gallery pick, adds a camera capture as an
        // extra option when the input accepts images and a camera app exists, and starts it for
        // INPUT_FILE_REQUEST_CODE.
        this.filePathCallback = filePathCallback
        // Clearing the saved params ends the pending-permission state that
        // multiplePermissionsLauncher checks for.
        this.fileChooserParams = null // Clear any pending parameters

        // Setup file chooser intent for images
        val chooserIntents = ArrayList<Intent>()
        
        // Create gallery intent
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE)
        galleryIntent.type = "image/*"
        chooserIntents.add(galleryIntent)

        // Create camera intent if the accept types include images
        val acceptTypes = fileChooserParams.acceptTypes
        val acceptsImages = acceptTypes.isEmpty() || acceptTypes.any { it.contains("image") }
        
        if (acceptsImages) {
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            
            // Ensure there's a camera activity to handle the intent
            if (captureIntent.resolveActivity(packageManager) != null) {
                // Create the File where the photo should go
                var photoFile: File? = null
                try {
                    photoFile = createImageFile()
                    captureIntent.putExtra("PhotoPath", cameraPhotoPath)
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    Log.e(TAG, "Unable to create Image File", ex)
                }
                
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // cameraPhotoPath is updated only after the file is created, so a failed
                    // createImageFile leaves the earlier path in place.
                    cameraPhotoPath = "file:" + photoFile.absolutePath
                    // The content URI uses authority packageName + ".provider".
                    // FileProvider.getUriForFile throws IllegalArgumentException when no provider
                    // with that authority covers the file's directory.
                    captureIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(
                            this,
                            applicationContext.packageName + ".provider",
                            photoFile
                        )
                    )
                    chooserIntents.add(captureIntent)
                }
            }
        }

        // Create file chooser with multiple options
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select Image")

        // Index 0 is the gallery intent, which is already EXTRA_INTENT, so only the later entries
        // become extra options. For example, a list of two intents adds only the camera.
        if (chooserIntents.size > 1) {
            chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                chooserIntents.subList(1, chooserIntents.size).toTypedArray()
            )
        }

        startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE)
    }

    /**
     * Get the FCM token and handle it appropriately
     */
    private fun getFcmToken() {
        // Uses the token saved in preferences at once, then asks Firebase for the current one. A
        // changed token is saved, sent to the page, and sent to the server when a user_id is
        // known.
        Log.d(TAG, "Getting FCM token...")

        // Try to get the saved token first
        val sharedPrefs = getSharedPreferences("ludo_prefs", MODE_PRIVATE)
        val savedToken = sharedPrefs.getString("fcm_token", null)

        if (savedToken != null) {
            Log.d(TAG, "Found saved FCM token: ${savedToken.take(10)}...")
            // The cached token is set before Firebase answers, so onPageFinished can push it to
            // the page right away.
            fcmToken = savedToken

            // Send the saved token to the WebView if the page is loaded
            if (isPageLoaded) {
                TokenSender.sendTokenViaWebView(webView, savedToken)
            }
        }

        // Always request the current token from Firebase
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                // On failure the saved token, if any, stays in use and nothing is stored.
                Log.e(TAG, "Failed to get FCM token", task.exception)
                return@addOnCompleteListener
            }

            // Get the new token
            val newToken = task.result
            Log.d(TAG, "Got new FCM token: ${newToken.take(10)}...")

            // Check if it's different from what we already have
            if (newToken != savedToken) {
                Log.d(TAG, "FCM token has changed, updating...")
                fcmToken = newToken

                // Save it for future use
                sharedPrefs.edit().putString("fcm_token", newToken).apply()

                // Send it to the WebView if the page is loaded
                if (isPageLoaded) {
                    TokenSender.sendTokenViaWebView(webView, newToken)
                }

                // Check if we have a user ID to send the token to the server directly
                val userId = sharedPrefs.getString("user_id", null)
                if (userId != null) {
                    Log.d(TAG, "User ID found, sending token to server directly: $userId")
                    // The send runs in a new IO scope that is not tied to the activity lifecycle,
                    // so it is not cancelled when the activity is destroyed.
                    CoroutineScope(Dispatchers.IO).launch {
                        TokenSender.sendTokenToServer(this@MainActivity, newToken, userId)
                    }
                }
            } else {
                Log.d(TAG, "FCM token unchanged")
            }
        }
    }

    /**
     * Inject JavaScript to detect login success
     */
    private fun injectLoginSuccessDetection() {
        // The page counts as logged in when #user-balance or .user-info exists. In that case
        // Android.onLoginSuccess gets the data-user-id attribute, or an empty string, and a
        // sessionStorage token is passed to the page's updateFcmToken if defined. If the first
        // check fails, it runs once more after 2 seconds.
        val script = """javascript:(function() {
    // Function to check if user is logged in
    function checkLoginStatus() {
        // Look for elements that indicate successful login
        const userBalance = document.getElementById('user-balance');
        const userInfo = document.querySelector('.user-info');

        if (userBalance || userInfo) {
            console.log('User logged in detected');

            // Get user ID from page if available
            let userId = '';
            const userIdElement = document.querySelector('[data-user-id]');
            if (userIdElement) {
                userId = userIdElement.getAttribute('data-user-id');
            }

            // Notify Android about login success
            Android.onLoginSuccess(userId);

            // Get FCM token from sessionStorage
            const fcmToken = sessionStorage.getItem('android_fcm_token');
            if (fcmToken) {
                console.log('Sending FCM token after login: ' + fcmToken);

                // Call updateFcmToken function if available
                if (typeof updateFcmToken === 'function') {
                    updateFcmToken(fcmToken, 'android');
                }
            }

            return true;
        }

        return false;
    }

    // Check immediately
    if (!checkLoginStatus()) {
        // If not logged in yet, check again after a delay
        setTimeout(checkLoginStatus, 2000);
    }
})();"""

        webView.evaluateJavascript(script) { result ->
            Log.d(TAG, "Login detection script result: $result")
        }
    }

    /**
     * Inject responsive fixes JavaScript into the WebView
     */
    private fun injectResponsiveFixes() {
        // Reads the asset in one read() call, using available() as the size, and prefixes
        // "javascript:". In evaluated source this prefix parses as a statement label, so the
        // file's code runs unchanged. Any I/O error is logged and injection is skipped.
        try {
            // Read the responsive-fixes.js file from assets
            val inputStream = assets.open("responsive-fixes.js")
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()

            // Convert to string and inject
            val script = "javascript:" + String(buffer)
            webView.evaluateJavascript(script) { 
                Log.d(TAG, "Responsive fixes script injected")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error injecting responsive fixes script", e)
        }
    }
    
    /**
     * Inject payment handler JavaScript into the WebView
     */
    private fun injectPaymentHandler() {
        // Same read-and-inject pattern as injectResponsiveFixes, using the payment-handler.js
        // asset.
        try {
            // Read the payment-handler.js file from assets
            val inputStream = assets.open("payment-handler.js")
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()

            // Convert to string and inject
            val script = "javascript:" + String(buffer)
            webView.evaluateJavascript(script) { 
                Log.d(TAG, "Payment handler script injected")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error injecting payment handler script", e)
        }
    }
    
    /**
     * Inject session keep-alive JavaScript into the WebView
     */
    private fun injectSessionKeepAlive() {
        // The script fetches the page origin with a timestamp query, so caches are bypassed and
        // cookies are sent. It reports the outcome through Android.log, then repeats every 30 * 60
        // * 1000 = 1,800,000 ms while the page stays open. Because it is injected on every page
        // finish, each new page starts its own timer.
        try {
            // Create JavaScript to handle session keep-alive
            val script = """javascript:(function() {
    // Function to keep the session alive by making a lightweight request to the server
    function keepSessionAlive() {
        console.log('Performing session keep-alive request');

        // Create a lightweight request to the server
        fetch(window.location.origin + '?_=' + new Date().getTime(), {
            method: 'GET',
            credentials: 'include', // Important: include cookies
            headers: {
                'X-Requested-With': 'XMLHttpRequest',
                'Cache-Control': 'no-cache, no-store, must-revalidate'
            }
        })
        .then(response => {
            if (response.ok) {
                console.log('Session keep-alive request successful');

                // Check if we have the remember_me cookie
                const cookies = document.cookie;
                if (cookies.includes('remember_me=true')) {
                    console.log('Remember me cookie is present');

                    // Notify Android
                    if (window.Android && typeof Android.log === 'function') {
                        Android.log('Session refreshed, remember_me cookie present');
                    }
                } else {
                    console.log('Remember me cookie is NOT present');

                    // Notify Android
                    if (window.Android && typeof Android.log === 'function') {
                        Android.log('Session refreshed, but remember_me cookie is missing');
                    }
                }
            } else {
                console.log('Session keep-alive request failed');

                // Notify Android
                if (window.Android && typeof Android.log === 'function') {
                    Android.log('Session refresh failed: ' + response.status);
                }
            }
        })
        .catch(error => {
            console.error('Error in session keep-alive request:', error);

            // Notify Android
            if (window.Android && typeof Android.log === 'function') {
                Android.log('Session refresh error: ' + error.message);
            }
        });
    }

    // Perform an immediate keep-alive request
    keepSessionAlive();

    // Set up periodic session refresh (every 30 minutes)
    const keepAliveInterval = 30 * 60 * 1000; // 30 minutes in milliseconds
    setInterval(keepSessionAlive, keepAliveInterval);

    console.log('Session keep-alive mechanism initialized');
})();"""

            // Inject the JavaScript into the WebView
            webView.evaluateJavascript(script) { 
                Log.d(TAG, "Session keep-alive script injected")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error injecting session keep-alive script", e)
        }
    }

    /**
     * Inject image compressor JavaScript into the WebView
     */
    private fun injectImageCompressor() {
        // Same read-and-inject pattern, using the image-compressor.js asset.
        try {
            // Read the image-compressor.js file from assets
            val inputStream = assets.open("image-compressor.js")
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()

            // Convert to string and inject
            val script = "javascript:" + String(buffer)
            webView.evaluateJavascript(script) { 
                Log.d(TAG, "Image compressor script injected")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error injecting image compressor script", e)
        }
    }

    /**
     * Inject logout detection JavaScript into the WebView
     */
    private fun injectLogoutDetection() {
        // Uses a had_session flag in sessionStorage. Any page without a login form, login button
        // or "login" in its URL sets the flag; a login indicator seen while the flag is set counts
        // as a logout and calls Android.onLogout. Clicks on links whose href or text mention
        // logout or signout, such as href "/logout.php", also call onLogout, after a 500 ms delay.
        try {
            // Create JavaScript to handle logout detection
            val script = """javascript:(function() {
    // Function to check if user is logged out
    function checkLogoutStatus() {
        // Look for login form or login button
        const loginForm = document.getElementById('login-form');
        const loginButton = document.querySelector('.btn-login');
        const loginPage = window.location.href.includes('login');

        // Check if we're on the login page but previously had a session
        if ((loginForm || loginButton || loginPage) && sessionStorage.getItem('had_session') === 'true') {
            console.log('User logged out detected');

            // Notify Android about logout
            if (window.Android && typeof Android.onLogout === 'function') {
                Android.onLogout();
            }

            // Clear session flag
            sessionStorage.removeItem('had_session');
            return true;
        }

        // If we're not on the login page, set the session flag
        if (!loginForm && !loginButton && !loginPage) {
            sessionStorage.setItem('had_session', 'true');
        }

        return false;
    }

    // Check immediately
    checkLogoutStatus();

    // Also check when clicking on logout links
    document.addEventListener('click', function(e) {
        // Find closest anchor tag
        let target = e.target;
        while (target && target.tagName !== 'A') {
            target = target.parentNode;
            if (!target) break;
        }

        // If we found an anchor and it looks like a logout link
        if (target && target.tagName === 'A') {
            const href = target.getAttribute('href') || '';
            const text = target.innerText || '';

            if (href.includes('logout') || text.toLowerCase().includes('logout') ||
                href.includes('signout') || text.toLowerCase().includes('sign out')) {
                console.log('Logout link clicked');

                // Notify Android
                if (window.Android && typeof Android.log === 'function') {
                    Android.log('Logout link clicked: ' + href);
                }

                // Clear session flag with a delay to ensure the click completes
                setTimeout(function() {
                    sessionStorage.removeItem('had_session');

                    // Notify Android about logout
                    if (window.Android && typeof Android.onLogout === 'function') {
                        Android.onLogout();
                    }
                }, 500);
            }
        }
    });

    console.log('Logout detection script loaded');
})();"""

            // Inject the JavaScript into the WebView
            webView.evaluateJavascript(script) { 
                Log.d(TAG, "Logout detection script injected")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error injecting logout detection script", e)
        }
    }

    /**
     * Inject upload fix JavaScript into the WebView
     */
    private fun injectUploadFix() {
        // The script nulls window.onbeforeunload and wraps addEventListener so that new
        // beforeunload listeners are dropped. It removes four upload keys from localStorage, then
        // removes blocking overlays and matching .alert-info messages immediately and every 2000
        // ms.
        try {
            // Create JavaScript that blocks beforeunload and removes upload blockers
            val script = """javascript:(function() {
    console.log('Android WebView upload fix injected - SPECIFIC CHECKS ONLY');

    // COMPLETELY DISABLE ALL BEFOREUNLOAD EVENT LISTENERS
    window.onbeforeunload = null;

    // Override addEventListener to block beforeunload events
    const originalAddEventListener = window.addEventListener;
    window.addEventListener = function(type, listener, options) {
        if (type === 'beforeunload') {
            console.warn('Android WebView: Blocked beforeunload event listener');
            return;
        }
        return originalAddEventListener.call(this, type, listener, options);
    };

    // Clear any upload-related localStorage data
    try {
        localStorage.removeItem('lastUploadId');
        localStorage.removeItem('lastUploadTime');
        localStorage.removeItem('lastUploadFile');
        localStorage.removeItem('upload_in_progress');
        console.log('Android WebView: Cleared upload localStorage data');
    } catch (e) {
        console.warn('Android WebView: Could not clear localStorage:', e);
    }

    // Remove any existing upload blocking overlays
    function removeUploadBlockers() {
        const overlays = document.querySelectorAll('#upload-blocking-overlay, .upload-blocking-overlay');
        overlays.forEach(overlay => {
            overlay.remove();
            console.log('Android WebView: Removed upload blocking overlay');
        });

        // Remove "Previous upload detected" messages
        const uploadMessages = document.querySelectorAll('.alert-info');
        uploadMessages.forEach(message => {
            if (message.textContent.includes('Previous upload detected') ||
                message.textContent.includes('uploading') ||
                message.textContent.includes('page may have refreshed')) {
                message.remove();
                console.log('Android WebView: Removed previous upload detected message');
            }
        });
    }

    // Run cleanup immediately and periodically
    removeUploadBlockers();
    setInterval(removeUploadBlockers, 2000);

    // NO BACKEND VALIDATION - Same as report page
    // Frontend handles compression only, no validation checks
    // Upload system works exactly like report page

    console.log('Android WebView upload fix complete - NO VALIDATION, SAME AS REPORT PAGE');
})();"""

            // Inject the JavaScript into the WebView
            webView.evaluateJavascript(script) { 
                Log.d(TAG, "Upload fix script injected")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error injecting upload fix script", e)
        }
    }

    /**
     * JavaScript interface for communication with the WebView
     */
    inner class WebAppInterface(private val context: Context) {

        /**
         * JavascriptInterface methods run on a WebView background thread, not the main thread; the
         * methods that touch views or toasts post to the main looper. This one stores the user id
         * and sets has_active_session, flushes cookies, and sends a saved FCM token to the server
         * for that user.
         */
        @JavascriptInterface
        fun onLoginSuccess(userId: String) {
            Log.d(TAG, "Login success detected, user ID: $userId")

            // Save user ID and session information to shared preferences
            val sharedPrefs = context.getSharedPreferences("ludo_prefs", MODE_PRIVATE)
            sharedPrefs.edit()
                .putString("user_id", userId)
                .putBoolean("has_active_session", true)
                .putLong("session_timestamp", System.currentTimeMillis())
                .apply()
            
            // Force cookies to be saved
            CookieManager.getInstance().flush()
            Log.d(TAG, "Cookies after login: ${if (CookieManager.getInstance().getCookie(baseUrl) != null) "present" else "none"}")

            // Get the current FCM token
            val token = sharedPrefs.getString("fcm_token", null)

            // If we have a token, send it to the server
            if (token != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    TokenSender.sendTokenToServer(context, token, userId)
                }
            }
        }

        /**
         * When the page asks for the token, it is pushed if one is known; otherwise getFcmToken
         * runs, and it pushes the token once Firebase answers and the page counts as loaded.
         */
        @JavascriptInterface
        fun onWebViewReady() {
            Log.d(TAG, "WebView is ready to receive FCM token")

            // If we have a token, send it to the WebView
            fcmToken?.let { token ->
                Log.d(TAG, "Sending FCM token to WebView: ${token.take(10)}...")
                TokenSender.sendTokenViaWebView(webView, token)
            } ?: run {
                // If we don't have a token yet, try to get it
                Log.d(TAG, "FCM token not available yet, getting it now")
                getFcmToken()
            }
        }

        /**
         * Records the page's receipt as the string "true" under fcm_token_confirmed.
         */
        @JavascriptInterface
        fun tokenReceived(token: String) {
            Log.d(TAG, "Token received confirmation from WebView: ${token.take(10)}...")

            // Mark that the WebView has confirmed receipt of the token
            val sharedPrefs = context.getSharedPreferences("ludo_prefs", MODE_PRIVATE)
            sharedPrefs.edit().putString("fcm_token_confirmed", "true").apply()
        }

        /**
         * loadUrl must run on the main thread, so the load and the toast are posted to the main
         * looper. Any URL the page passes is loaded, without the host checks used for navigation.
         */
        @JavascriptInterface
        fun handlePaymentRedirect(url: String) {
            Log.d(TAG, "Payment redirect requested to: $url")
            
            Handler(Looper.getMainLooper()).post {
                // Load the URL in the WebView
                webView.loadUrl(url)
                
                // Show a toast to inform the user
                Toast.makeText(context, "Processing payment...", Toast.LENGTH_SHORT).show()
            }
        }
        
        /**
         * The status is only logged, and the toast shows the page-supplied message.
         */
        @JavascriptInterface
        fun paymentCompleted(status: String, message: String) {
            Log.d(TAG, "Payment completed with status: $status, message: $message")
            
            Handler(Looper.getMainLooper()).post {
                // Show a toast with the payment status
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Besides logging, a message containing "logout", "logged out" or "session expired",
         * ignoring case, clears has_active_session. For example, "Session expired" matches, while
         * "Session refreshed after app resume" does not.
         */
        @JavascriptInterface
        fun log(message: String) {
            Log.d(TAG, "WebView log: $message")
            
            // Check if this is a logout message
            if (message.contains("logout", ignoreCase = true) || 
                message.contains("logged out", ignoreCase = true) ||
                message.contains("session expired", ignoreCase = true)) {
                
                // Clear session state
                Log.d(TAG, "Logout detected, clearing session state")
                val sharedPrefs = context.getSharedPreferences("ludo_prefs", MODE_PRIVATE)
                sharedPrefs.edit().putBoolean("has_active_session", false).apply()
                
                // Persist cookies to disk
                CookieManager.getInstance().flush()
            }
        }
        
        /**
         * Called when a logout is detected in the WebView
         */
        @JavascriptInterface
        fun onLogout() {
            // Same effect as a logout-like log message: has_active_session becomes false and
            // cookies are flushed.
            Log.d(TAG, "Explicit logout detected")
            
            // Clear session state
            val sharedPrefs = context.getSharedPreferences("ludo_prefs", MODE_PRIVATE)
            sharedPrefs.edit().putBoolean("has_active_session", false).apply()
            
            // Persist cookies to disk
            CookieManager.getInstance().flush()
        }
    }

    /**
     * Flushes cookies so the session survives process death, and records the pause time that
     * onResume compares against.
     */
    override fun onPause() {
        super.onPause()
        
        // Flush cookies
        CookieManager.getInstance().flush()
        Log.d(TAG, "App paused, cookies flushed to disk")
        
        // Save app state
        val sharedPrefs = getSharedPreferences("ludo_prefs", MODE_PRIVATE)
        sharedPrefs.edit()
            .putLong("app_paused_timestamp", System.currentTimeMillis())
            .apply()
    }
    
    /**
     * Refreshes the session only after a long pause. For example, a pause at time T and a resume
     * at T plus 11 minutes gives 660,000 ms, which is more than 600,000, so the refresh script
     * runs. A zero timestamp, as on the first run, skips it.
     */
    override fun onResume() {
        super.onResume()
        
        Log.d(TAG, "App resumed")
        
        // Check if session should be refreshed
        val sharedPrefs = getSharedPreferences("ludo_prefs", MODE_PRIVATE)
        val lastPauseTimestamp = sharedPrefs.getLong("app_paused_timestamp", 0)
        val currentTime = System.currentTimeMillis()
        
        // If app was paused for more than 10 minutes, refresh session
        if (lastPauseTimestamp > 0 && (currentTime - lastPauseTimestamp) > 10 * 60 * 1000) {
            Log.d(TAG, "App was paused for more than 10 minutes, refreshing session")
            
            // Check if we have an active session
            val hasSession = sharedPrefs.getBoolean("has_active_session", false)
            // onResume also runs right after onCreate, before the splash delay binds webView, so
            // the isInitialized check prevents an access to the unbound lateinit.
            if (hasSession && ::webView.isInitialized) {
                // Make a lightweight request to refresh the session
                webView.evaluateJavascript("""javascript:(function() {
    console.log('Refreshing session after app resume');

    // Create a lightweight request to the server
    fetch(window.location.origin + '?_=' + new Date().getTime(), {
        method: 'GET',
        credentials: 'include', // Important: include cookies
        headers: {
            'X-Requested-With': 'XMLHttpRequest',
            'Cache-Control': 'no-cache, no-store, must-revalidate'
        }
    })
    .then(response => {
        if (response.ok) {
            console.log('Session refresh after resume successful');
            Android.log('Session refreshed after app resume');
        } else {
            console.log('Session refresh after resume failed');
            Android.log('Session refresh after resume failed: ' + response.status);
        }
    })
    .catch(error => {
        console.error('Error in session refresh after resume:', error);
        Android.log('Session refresh after resume error: ' + error.message);
    });
})();""") { 
                    Log.d(TAG, "Session refresh script executed after resume")
                }
            }
        }
    }
    
    override fun onStop() {
        // Flushes cookies again, since onStop can come without a later onDestroy.
        super.onStop()
        CookieManager.getInstance().flush()
        Log.d(TAG, "App stopped, cookies flushed to disk")
    }
    
    override fun onBackPressed() {
        // Back goes through WebView history first; once there is no history, or webView is not
        // bound yet, the default handling closes the activity.
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
    
    override fun onDestroy() {
        // Cookies are flushed before the WebView is destroyed. The update checker cleanup is
        // wrapped so that a failure there is only logged.
        super.onDestroy()
        CookieManager.getInstance().flush()
        if (::webView.isInitialized) {
            webView.destroy()
        }

        // Clean up the AppUpdater
        try {
            appUpdateChecker?.appUpdater?.cleanup()
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning up AppUpdater", e)
        }

        Log.d(TAG, "App destroyed, cookies flushed and WebView destroyed")
    }

    /**
     * Handle permission request results
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Permission results also go to the update checker's appUpdater when one exists; before
        // the delayed setup it is null and nothing is forwarded.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forward to AppUpdater if needed
        appUpdateChecker?.appUpdater?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
