package com.pridarex.app

import android.content.Intent
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (README): runs MainActivity under Robolectric, optionally with an EXTRA_URL from
 * the system property extraUrl, and prints what its WebView opened. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val intent = Intent().putExtra("EXTRA_URL", System.getProperty("extraUrl"))
        val webView = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            .findViewById<WebView>(R.id.wvMain)
        println("URL: ${shadowOf(webView).lastLoadedUrl}")
        println("Headers: ${shadowOf(webView).lastAdditionalHttpHeaders}")
        println("User agent: ${webView.settings.userAgentString}")
    }
}
