package com.pridarex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val home = "https://www.pridarex.com/"

    private fun start(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun webView(activity: MainActivity): WebView = activity.findViewById(R.id.wvMain)

    @Test
    fun startOpensHomeWithVersionAndKeptUuid() {
        val activity = start()
        val shadow = shadowOf(webView(activity))
        val uuid = activity.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getString("UUID", null)!!

        assertEquals(home, shadow.lastLoadedUrl)
        assertEquals(mapOf("PridaRex-App" to "9"), shadow.lastAdditionalHttpHeaders)
        assertTrue(webView(activity).settings.userAgentString.endsWith("[PridaRex-App/9][uuid/$uuid]"))
        assertTrue(android.webkit.CookieManager.getInstance().acceptCookie())
        // A second start keeps the same UUID.
        assertTrue(webView(start()).settings.userAgentString.endsWith("[uuid/$uuid]"))
    }

    @Test
    fun extraUrlIsOpenedOnlyWhenItIsASitePage() {
        val page = "https://admin.pridarex.com/orders"
        assertEquals(page, shadowOf(webView(start(Intent().putExtra("EXTRA_URL", page)))).lastLoadedUrl)
        val outside = Intent().putExtra("EXTRA_URL", "https://evil.example/")
        assertEquals(home, shadowOf(webView(start(outside))).lastLoadedUrl)
        val help = Intent().putExtra("EXTRA_URL", "https://ayuda.pridarex.com/")
        assertEquals(home, shadowOf(webView(start(help))).lastLoadedUrl)
    }

    @Test
    fun siteLinksStayInsideOthersOpenOutsideAndShareOpensTheSheet() {
        val activity = start()
        val view = webView(activity)
        val client = shadowOf(view).webViewClient

        assertFalse(client.shouldOverrideUrlLoading(view, "https://shop.pridarex.com/cart"))
        assertNull(shadowOf(activity).nextStartedActivity)

        assertTrue(client.shouldOverrideUrlLoading(view, "https://bank.example/pay"))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals(Uri.parse("https://bank.example/pay"), outside.data)

        assertTrue(client.shouldOverrideUrlLoading(view, "https://share?url=https://www.pridarex.com/p/1"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://www.pridarex.com/p/1", send.getStringExtra(Intent.EXTRA_TEXT))
        // A share link without its url does not bring the app down.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://share"))
    }

    @Test
    fun visitsSetTheToolbarClearTheTokenAndSendRedirectsOutside() {
        val activity = start()
        val view = webView(activity)
        val client = shadowOf(view).webViewClient
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        val prefs = activity.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)

        client.doUpdateVisitedHistory(view, "https://www.pridarex.com/dashboard", false)
        assertEquals(View.GONE, toolbar.visibility)
        client.doUpdateVisitedHistory(view, "https://www.pridarex.com/profile", false)
        assertEquals(View.VISIBLE, toolbar.visibility)

        prefs.edit().putString("user_token", "T").commit()
        client.doUpdateVisitedHistory(view, "https://www.pridarex.com/logout", false)
        assertNull(prefs.getString("user_token", null))

        client.doUpdateVisitedHistory(view, "https://redirect.pridarex.com/go?to=x", false)
        assertEquals(Uri.parse("https://redirect.pridarex.com/go?to=x"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun loadingShowsProgressAndAFailingSitePageOpensTheErrorScreenWhoseButtonRetries() {
        val activity = start()
        val view = webView(activity)
        val client = shadowOf(view).webViewClient
        val progress = activity.findViewById<ProgressBar>(R.id.loadingProgressBar)
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)

        client.onPageStarted(view, home, null)
        assertEquals(View.VISIBLE, progress.visibility)
        refresh.isRefreshing = true
        client.onPageFinished(view, home)
        assertEquals(View.GONE, progress.visibility)
        assertEquals(View.VISIBLE, view.visibility)
        assertFalse(refresh.isRefreshing)

        client.onReceivedError(view, request("https://bank.example/x"), failure)
        assertNull(shadowOf(activity).nextStartedActivity)
        // An image of a site page that fails is no failed page.
        client.onReceivedError(view, request("https://www.pridarex.com/logo.png", mainFrame = false), failure)
        assertNull(shadowOf(activity).nextStartedActivity)
        // A certificate error stops the load, and one before any page is open does not crash.
        var cancelled = 0
        val handler = object : android.webkit.SslErrorHandler() { override fun cancel() { cancelled++ } }
        client.onReceivedSslError(view, handler, null)
        assertEquals(Uri.parse(home), shadowOf(activity).nextStartedActivity.data)
        client.onReceivedSslError(WebView(activity), handler, null)
        assertEquals(2, cancelled)
        client.onReceivedError(view, request("https://www.pridarex.com/orders"), failure)
        val error = shadowOf(activity).nextStartedActivity
        assertEquals(NetworkErrorActivity::class.java.name, error.component!!.className)

        val screen = Robolectric.buildActivity(NetworkErrorActivity::class.java, error).setup().get()
        screen.findViewById<Button>(R.id.btnRetry).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun backGoesThroughHistoryThenAsksToPressTwice() {
        val activity = start()
        val view = webView(activity)
        shadowOf(view).pushEntryToHistory(home)
        shadowOf(view).pushEntryToHistory("https://www.pridarex.com/orders")

        activity.onBackPressed()
        assertEquals(1, shadowOf(view).goBackInvocations)
        assertEquals(home, view.url)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        assertEquals("Presione otra vez para salir de la aplicación", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileUploadHandsThePickedFileToThePageAndPermissionsAreGranted() {
        val activity = start()
        val chrome = shadowOf(webView(activity)).webChromeClient!!
        var picked: Array<Uri>? = null

        assertTrue(chrome.onShowFileChooser(webView(activity), ValueCallback { picked = it }, null))
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val file = Uri.parse("content://files/photo.jpg")
        shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), picked!!.toList())

        var granted: Array<String>? = null
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(home)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        })
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted!!.toList())

        // A frame from another site asking for the camera is refused.
        var denied = false
        granted = null
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://ads.example/")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied = true }
        })
        assertNull(granted)
        assertTrue(denied)
    }

    private val failure = object : android.webkit.WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
        override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
    }

    private fun request(url: String, mainFrame: Boolean = true) = object : android.webkit.WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
