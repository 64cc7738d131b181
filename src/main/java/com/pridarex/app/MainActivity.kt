package com.pridarex.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.UUID

/**
 * Every native screen is launched with startActivity without finishing this activity, so the
 * WebView and its history remain when the user comes back.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Views are resolved lazily on first access, which must come after setContentView in onCreate
     * or the lookup fails.
     */
    private val toolbar: Toolbar by lazy { findViewById(R.id.toolbar) }
    private val wvMain: WebView by lazy { findViewById(R.id.wvMain) }
    private val loadingProgressBar: ProgressBar by lazy { findViewById(R.id.loadingProgressBar) }
    private val swipeRefreshLayout: SwipeRefreshLayout by lazy { findViewById(R.id.swipeRefreshLayout) }
    /**
     * First read when onCreate builds the user agent; initUUID persists the value so the id stays
     * the same across launches.
     */
    private val uuid: String by lazy { initUUID(this) }
    /**
     * Matched in onRequestPermissionsResult to recognize the camera request made by
     * requestCameraPermission.
     */
    private val CAMERA_PERMISSION_REQUEST_CODE = 100
    /**
     * Fallback sent in the user agent and header when the package lookup in onCreate fails;
     * otherwise it is replaced by the installed versionCode.
     */
    private var version = 9
    /**
     * Set by onShowFileChooser, then answered and cleared in onActivityResult; the WebView waits
     * on it until it receives a value.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Return address for the scanner, notification and installed-apps screens; each interception
     * writes it just before it launches the screen that reads it.
     */
    private var returnUrl: String? = null
    /**
     * The metamap fields are filled together from query parameters by any of the three metamap
     * handlers and are read only by startMetamapActivity; a parameter missing from the URL becomes
     * null.
     */
    private var metamapEmail: String? = null
    private var metamapUserID: String? = null
    private var metamapUser: String? = null
    private var metamapSuccessUrl: String? = null
    private var metamapSuccessUrlText: String? = null
    private var metamapFailureUrl: String? = null
    private var metamapFailureUrlText: String? = null
    /**
     * Loaded from preferences at the end of onCreate and overwritten by the user_token parameter
     * of a notification_permissions link, then handed to the notification and installed-apps
     * screens.
     */
    private var userToken: String? = null
    private var shareUrl: String? = null
    /**
     * True for two seconds after the first back press with no web history left; a second press in
     * that window exits.
     */
    private var backPressedOnce = false

    /**
     * Default start page when the launch intent carries no acceptable EXTRA_URL.
     */
    val mainURL = API.baseUrl

    companion object {
        private const val FILE_UPLOAD_REQUEST_CODE = 1
    }


    /**
     * Order matters here: the content view must be set before any lazy view is touched, and the
     * user agent, settings and clients must be in place before the first loadUrl so that request
     * already carries them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)

        // Enable the back button in the toolbar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        try {
            // versionCode is the integer build number; on NameNotFoundException the default of 9
            // is kept.
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            version = pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Set the user agent with version and UUID
        val webSettings = wvMain.settings

        // Appends two bracketed tags to the stock user agent. With versionCode 12 and stored id
        // abc123 the string ends in " [PridaRex-App/12][uuid/abc123]", so the web side can tell
        // app traffic and the device apart.
        webSettings.userAgentString = String.format(
            "%s [%s/%s][%s/%s]",
            webSettings.userAgentString,
            "PridaRex-App",
            version.toString(),
            "uuid",
            uuid
        )

        // Set up WebView settings and client
        setupWebView()

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(wvMain, true)

        val mainUrl = intent.getStringExtra("EXTRA_URL")?.takeIf { isPridarexUrl(it) } ?: mainURL

        // Create headers to add to the WebView including version
        val headers = mapOf("PridaRex-App" to version.toString())

        Log.d("Firebase", mainUrl)
        Log.d("Firebase", headers.toString())

        // Load URL in WebView
        wvMain.loadUrl(mainUrl, headers)

        // Pull-to-refresh reloads the current page; onPageFinished then stops the spinner.
        swipeRefreshLayout.setOnRefreshListener {
            wvMain.reload()
        }

        // Retrieve the user token from Shared Preferences
        userToken = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            .getString("user_token", null)
    }

    /**
     * Returns the id saved under UUID if there is one. Otherwise it takes the device's ANDROID_ID,
     * or "Go-" plus a random UUID when that is null, and saves the chosen value so later calls
     * return it unchanged.
     */
    private fun initUUID(context: Context): String {
        val prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val savedUUID = prefs.getString("UUID", null)
        return if (savedUUID != null) {
            savedUUID
        } else {
            (Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: ("Go-" + UUID.randomUUID().toString())).also {
                prefs.edit().putString("UUID", it).apply()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val webSettings: WebSettings = wvMain.settings
        // Pages get JavaScript, DOM storage and pinch zoom without the on-screen buttons, and
        // caching is off, so every load is fetched from the network.
        webSettings.apply {
            builtInZoomControls = true
            setDisplayZoomControls(false) // Hide zoom controls, enable pinch-to-zoom
            javaScriptEnabled = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            allowFileAccess = true
            allowContentAccess = true
            domStorageEnabled = true // Enable DOM storage
            databaseEnabled = true // Enable database
            mediaPlaybackRequiresUserGesture = false // Allow autoplay
        }

        wvMain.webViewClient = object : WebViewClient() {
            // Cancels the failed load and hands the WebView's current URL to an external app via
            // ACTION_VIEW; when the WebView has no current URL, the return inside the elvis skips
            // the intent.
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler,
                error: SslError?
            ) {
                handler.cancel() // Stop the load; the page is opened in the browser instead
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(view?.url ?: return))
                startActivity(intent)
            }

            // Called for failed requests of any frame. A request whose host is exactly metamap or
            // notification_permissions is handled like the matching link in
            // shouldOverrideUrlLoading and opens that screen from its query parameters.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                val host = request?.url?.host
                // When request is null this yields the text "null"; its host is empty, so none of
                // the checks below match.
                val url = request?.url.toString()

                // Log and handle metamap parameters
                Log.d("onReceivedError", "url: $url")

                if (host == "metamap") {
                    metamapEmail = getUrlParam(url, "email")
                    metamapUserID = getUrlParam(url, "user_id")
                    metamapUser = getUrlParam(url, "user")
                    metamapSuccessUrl = getUrlParam(url, "success_url")
                    metamapSuccessUrlText = getUrlParam(url, "success_url_text")
                    metamapFailureUrl = getUrlParam(url, "failure_url")
                    metamapFailureUrlText = getUrlParam(url, "failure_url_text")

                    Log.d("metamap", metamapEmail.orEmpty())
                    Log.d("metamap", metamapUserID.orEmpty())
                    Log.d("metamap", metamapUser.orEmpty())
                    Log.d("metamap", metamapSuccessUrl.orEmpty())
                    Log.d("metamap", metamapSuccessUrlText.orEmpty())
                    Log.d("metamap", metamapFailureUrl.orEmpty())
                    Log.d("metamap", metamapFailureUrlText.orEmpty())
                    startMetamapActivity() // Start MetamapActivity
                }

                // Handle notification permissions
                if (host == "notification_permissions") {
                    userToken = getUrlParam(url, "user_token").orEmpty()
                    returnUrl = getUrlParam(url, "return_url")

                    Log.d("notification", "user_token received")
                    Log.d("notification", returnUrl.orEmpty())
                    startNotificationPermissionsActivity() // Start NotificationPermissionsActivity
                }
                // Show the network error screen when a PridaRex page (not one of its resources) fails to load
                if (isPridarexUrl(url) && request?.isForMainFrame == true) {
                    startNetworkErrorActivity()
                }
            }

            // Each navigation hides the WebView behind the progress bar until onPageFinished swaps
            // them back, so partly rendered pages are not shown.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                loadingProgressBar.visibility = View.VISIBLE
                wvMain.visibility = View.GONE // Hide WebView while loading

                val cookies: String? = CookieManager.getInstance().getCookie(url)
                Log.d("cookies on page started", "Cookies present: " + (cookies != null))
            }


            // Also ends a pull-to-refresh started by the listener set in onCreate.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                loadingProgressBar.visibility = View.GONE
                wvMain.visibility = View.VISIBLE // Show WebView after loading
                swipeRefreshLayout.isRefreshing = false // Stop the refreshing animation

                // Get the cookies for a website
                val cookies: String? = CookieManager.getInstance().getCookie(url)

                // flush writes the in-memory cookie store to storage so a session set by this page
                // survives the process being killed; the call is skipped when the page has no
                // cookies.
                if (cookies != null) {
                    val cookieManager = CookieManager.getInstance()
                    cookieManager.flush()
                }

                Log.d("cookies on page finished", "Cookies present: " + (cookies != null))
            }

            // Runs each time the WebView records a URL in its history, after the load was allowed,
            // so it reacts to pages that loaded in place.
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                val uri = Uri.parse(url)
                // A missing host or path becomes an empty string, so the comparisons below simply
                // fail to match.
                val host = uri.host ?: ""
                val path = uri.path ?: "" // Get the path from the URL

                Log.d("MainActivity", "doUpdateVisitedHistory: $url")
                Log.d("MainActivity", "doUpdateVisitedHistory: host: $host")
                Log.d("MainActivity", "doUpdateVisitedHistory: path: $path")

                // Get the cookies for a website
                val cookies: String? = CookieManager.getInstance().getCookie(url)

                Log.d("cookies on page history", "Cookies present: " + (cookies != null))
                // Pages on this host are also handed to an external app, and the WebView still
                // records and shows them.
                if (host == "redirect.pridarex.com") {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                }

                // Path checks ignore the host, so /metamap on any page loaded here starts the
                // verification screen with that URL's parameters.
                if (path == "/metamap") {
                    metamapEmail = getUrlParam(url, "email")
                    metamapUserID = getUrlParam(url, "user_id")
                    metamapUser = getUrlParam(url, "user")
                    metamapSuccessUrl = getUrlParam(url, "success_url")
                    metamapSuccessUrlText = getUrlParam(url, "success_url_text")
                    metamapFailureUrl = getUrlParam(url, "failure_url")
                    metamapFailureUrlText = getUrlParam(url, "failure_url_text")

                    Log.d("metamap", metamapEmail.orEmpty())
                    Log.d("metamap", metamapUserID.orEmpty())
                    Log.d("metamap", metamapUser.orEmpty())
                    Log.d("metamap", metamapSuccessUrl.orEmpty())
                    Log.d("metamap", metamapSuccessUrlText.orEmpty())
                    Log.d("metamap", metamapFailureUrl.orEmpty())
                    Log.d("metamap", metamapFailureUrlText.orEmpty())

                    startMetamapActivity() // Start MetamapActivity
                } else if (path == "/logout") {
                    Log.d("Logout", "Logout path detected")
                    clearUserToken()
                }
                when (path) {
                    "/dashboard", "/",
                    "/client/dashboard" -> {
                        toolbar.visibility = View.GONE
                    }
                    else -> {
                        toolbar.visibility = View.VISIBLE
                    }
                }

                super.doUpdateVisitedHistory(view, url, isReload)
            }

            // Checked top to bottom, and the first matching prefix wins. Intercepted pseudo-links
            // return true so the WebView never requests them, Pridarex URLs return false to load
            // in place, and anything else goes to an external app.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url?.startsWith("https://scanqr") == true) {
                    // Saved before the permission check because, when permission must be
                    // requested, the scanner starts later from onRequestPermissionsResult and
                    // reads this value then.
                    returnUrl = getUrlParam(url, "return_url")

                    // Verificar los permisos de la cámara antes de abrir el escáner
                    checkCameraPermissionAndStartScanner()
                    return true
                }

                if (url?.startsWith("https://metamap") == true) {
                    metamapEmail = getUrlParam(url, "email")
                    metamapUserID = getUrlParam(url, "user_id")
                    metamapUser = getUrlParam(url, "user")
                    metamapSuccessUrl = getUrlParam(url, "success_url")
                    metamapSuccessUrlText = getUrlParam(url, "success_url_text")
                    metamapFailureUrl = getUrlParam(url, "failure_url")
                    metamapFailureUrlText = getUrlParam(url, "failure_url_text")

                    Log.d("metamap", metamapEmail.orEmpty())
                    Log.d("metamap", metamapUserID.orEmpty())
                    Log.d("metamap", metamapUser.orEmpty())
                    Log.d("metamap", metamapSuccessUrl.orEmpty())
                    Log.d("metamap", metamapSuccessUrlText.orEmpty())
                    Log.d("metamap", metamapFailureUrl.orEmpty())
                    Log.d("metamap", metamapFailureUrlText.orEmpty())

                    startMetamapActivity() // Iniciar MetamapActivity
                    return true
                }
                if (url?.startsWith("https://notification_permissions") == true) {
                    userToken = getUrlParam(url, "user_token").orEmpty()
                    returnUrl = getUrlParam(url, "return_url")

                    Log.d("notification", "user_token received")

                    startNotificationPermissionsActivity() // Iniciar NotificationPermissionsActivity
                    return true
                }
                if (url?.startsWith("https://send_installed_apps") == true) {
                    returnUrl = getUrlParam(url, "return_url")
                    startInstalledAppsActivity()
                    return true
                }
                if (url?.startsWith("https://share") == true) {
                    shareUrl = getUrlParam(url, "url")

                    Log.d("share", shareUrl.orEmpty())

                    showShareDialog(shareUrl.orEmpty()) // Mostrar el diálogo para compartir
                    return true
                }
                if (isPridarexUrl(url)) {
                    return false // Cargar el contenido normalmente
                }
                // startActivity throws when no installed app can handle the URL; the exception is
                // only logged and true is still returned, so the link does nothing.
                try {
                    // Cargar la URL en un navegador externo
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } catch (e: Exception) {
                    Log.e("MainActivity", "Error opening URL: $url", e)
                }
                return true // No carga la URL en el WebView
            }
        }

        wvMain.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning true tells the WebView an answer will come on this callback;
                // onActivityResult delivers it once the picker closes.
                fileUploadCallback = filePathCallback
                openFilePicker()
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Camera, microphone or other resources a page requests are granted in full only
                // when the requesting origin passes isPridarexUrl; any other origin is denied.
                if (isPridarexUrl(request.origin.toString())) request.grant(request.resources) else request.deny()
            }
        }
    }

    /**
     * Accepts a host equal to an allowed name or ending in a dot plus one, then rejects hosts
     * ending in ayuda.pridarex.com. For example, app.pridarex.com passes, ayuda.pridarex.com
     * fails, and notpridarex.com fails because it lacks the leading dot.
     */
    private fun isPridarexUrl(url: String?): Boolean {
        val allowedHosts =
            listOf("pridarex.com", "www.pridarex.com", "admin.pridarex.com")
        val host = Uri.parse(url).host ?: ""
        // Match the host itself or one of its subdomains
        if (allowedHosts.any { host == it || host.endsWith(".$it") }) return !host.endsWith("ayuda.pridarex.com")
        return false
    }

    /**
     * Returns the decoded value of the first parameter with that name, or null when it is absent.
     */
    private fun getUrlParam(url: String?, paramName: String?): String? {
        val uri = Uri.parse(url)
        return uri.getQueryParameter(paramName)
    }

    /**
     * Without a multiple-selection extra the picker returns one item, which onActivityResult
     * passes on as a one-element array.
     */
    private fun openFilePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*" // Allow all file types
        startActivityForResult(intent, FILE_UPLOAD_REQUEST_CODE)
    }

    /**
     * Both paths end in startScannerActivity: at once when the permission is already held, or from
     * onRequestPermissionsResult after the user grants it.
     */
    private fun checkCameraPermissionAndStartScanner() {
        if (hasCameraPermission()) {
            startScannerActivity()
        } else {
            requestCameraPermission()
        }
    }

    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun requestCameraPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            CAMERA_PERMISSION_REQUEST_CODE
        )
    }

    /**
     * Passes the returnUrl saved from the scanqr link; the value is null if that link had no
     * return_url.
     */
    private fun startScannerActivity() {
        val intent = Intent(applicationContext, QrScannerActivity::class.java)
        intent.putExtra("return_url", returnUrl)

        startActivity(intent)
    }

    private fun startMetamapActivity() {
        val intent = Intent(applicationContext, MetamapActivity::class.java)

        intent.putExtra("email", metamapEmail)
        intent.putExtra("user_id", metamapUserID)
        intent.putExtra("user", metamapUser)
        intent.putExtra("success_url", metamapSuccessUrl)
        intent.putExtra("success_url_text", metamapSuccessUrlText)
        intent.putExtra("failure_url", metamapFailureUrl)
        intent.putExtra("failure_url_text", metamapFailureUrlText)

        startActivity(intent)
    }

    /**
     * Started from onReceivedError for failed main-frame Pridarex loads; it takes no extras.
     */
    private fun startNetworkErrorActivity() {
        val intent = Intent(applicationContext, NetworkErrorActivity::class.java)
        startActivity(intent)
    }

    /**
     * Both extras come from the notification_permissions link handled just before; when that link
     * had no user_token, the token is an empty string rather than null.
     */
    private fun startNotificationPermissionsActivity() {
        val intent = Intent(applicationContext, NotificationPermissionsActivity::class.java)

        intent.putExtra("user_token", userToken)
        intent.putExtra("return_url", returnUrl)


        startActivity(intent)
    }

    /**
     * The send_installed_apps link supplies only return_url, so this sends whatever userToken
     * holds at the time, either from preferences or from an earlier notification_permissions link.
     */
    private fun startInstalledAppsActivity() {
        val intent = Intent(applicationContext, InstalledAppsActivity::class.java)

        intent.putExtra("user_token", userToken)
        intent.putExtra("return_url", returnUrl)

        startActivity(intent)
    }

    /**
     * apply writes the removal asynchronously, and the next launch's onCreate then reads null for
     * user_token.
     */
    private fun clearUserToken() {
        val preferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.remove("user_token") // Remove the user_token
        editor.apply()
    }

    /**
     * createChooser with a null title always shows the system share sheet, even when a default app
     * is set.
     */
    private fun showShareDialog(shareUrl: String) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, shareUrl)
            type = "text/plain"
        }

        val shareIntent = Intent.createChooser(sendIntent, null)
        startActivity(shareIntent)
    }

    /**
     * Only the first result is checked because requestCameraPermission asks for the camera alone.
     * A denial, an empty result from an interrupted request, or any other request code shows the
     * toast.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            startScannerActivity()
        } else {
            Toast.makeText(
                this,
                "No se puede escanear un código QR sin permiso para usar la cámara",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * A picked file is sent as a one-element array. Cancellation, a null data URI or any other
     * request code sends null, which tells the WebView the chooser closed without a file. The
     * callback is cleared either way so it is not answered twice.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == FILE_UPLOAD_REQUEST_CODE && resultCode == RESULT_OK && data?.data != null) {
            val uri = data.data
            fileUploadCallback?.onReceiveValue(arrayOf(uri))
            fileUploadCallback = null
        } else {
            fileUploadCallback?.onReceiveValue(null)
            fileUploadCallback = null
        }
    }

    /**
     * Back first walks the WebView history. With none left, the first press only arms
     * backPressedOnce, and a second press within two seconds exits.
     */
    override fun onBackPressed() {
        // Check if the WebView can go back

        if (wvMain.canGoBack()) {
            wvMain.goBack() // Go back to the previous page
        } else {
            if (backPressedOnce) {
                super.onBackPressed() // Exit the app if back pressed twice
            } else {
                backPressedOnce = true
                Toast.makeText(this, "Presione otra vez para salir de la aplicación", Toast.LENGTH_SHORT).show()

                // Reset the backPressedOnce flag after a delay
                Handler().postDelayed({
                    backPressedOnce = false
                }, 2000) // 2000 milliseconds = 2 seconds
            }
        }
    }

    /**
     * saveState stores the back/forward list in the bundle. onRestoreInstanceState returns it
     * after recreation, which happens after onCreate has already started loading its start URL.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        wvMain.saveState(outState) // Save the WebView state
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        wvMain.restoreState(savedInstanceState) // Restore the WebView state
    }

    /**
     * wvMain.onPause runs before super and wvMain.onResume runs after super, so the page is paused
     * for the whole time the activity is out of the foreground.
     */
    override fun onPause() {
        wvMain.onPause() // Pause the WebView
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        wvMain.onResume() // Resume the WebView
    }


    /**
     * Routes the toolbar's up arrow through onBackPressed, so it also goes back in web history
     * first.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
