package com.pridarex.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
/** The jobs that talk to the server: notifications (with the push token) and installed apps. */
class ServerJobsTest {
    private val server = MockWebServer()
    private val page = "https://www.pridarex.com/wallet"

    @Before
    fun pointTheServerHere() {
        server.start()
        System.setProperty("pridarex.baseUrl", server.url("/").toString())
    }

    @After
    fun stop() {
        System.clearProperty("pridarex.baseUrl")
        server.shutdown()
    }

    /** Follows the site's link from MainActivity to the notifications screen. */
    private fun openFromLink(link: String = "https://notification_permissions?user_token=T&return_url=$page"): NotificationPermissionsActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = main.findViewById<WebView>(R.id.wvMain)
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, link))
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(NotificationPermissionsActivity::class.java, intent).setup().get()
    }

    private fun fields(): List<Pair<String, String>> =
        server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8().split("&").map {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun form(): Map<String, String> = fields().toMap()

    private fun awaitNextStarted(activity: Activity): Intent {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("nothing was started")
    }

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)

    @Test
    fun continueRegistersWithoutDateAndReturnsToThePage() {
        prefs().edit().putString("FCM_TOKEN", "push-1").commit()
        server.enqueue(MockResponse().setResponseCode(500))
        val screen = openFromLink()

        screen.findViewById<TextView>(R.id.btnContinue).performClick()

        val sent = form()
        assertEquals("T", sent["user_token"])
        assertEquals("push-1", sent["token"])
        assertEquals(prefs().getString("UUID", null), sent["uuid"])
        assertEquals(Build.MANUFACTURER, sent["manufacturer"])
        assertEquals(Build.MODEL, sent["model"])
        assertEquals("Android", sent["platform"])
        assertEquals(Build.VERSION.RELEASE, sent["os_version"])
        assertEquals("", sent["authorization_date"])
        assertEquals("T", prefs().getString("user_token", null))

        val back = awaitNextStarted(screen)
        assertEquals(page, back.getStringExtra("EXTRA_URL"))
        val main = Robolectric.buildActivity(MainActivity::class.java, back).setup().get()
        assertEquals(page, shadowOf(main.findViewById<WebView>(R.id.wvMain)).lastLoadedUrl)
    }

    @Test
    fun grantedPermissionRegistersWithTodaysDate() {
        prefs().edit().putString("FCM_TOKEN", "push-1").commit()
        server.enqueue(MockResponse().setResponseCode(200))
        val screen = openFromLink()

        screen.findViewById<Button>(R.id.btnAction).performClick()
        // The system's dialog: the user grants the permission.
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).nextStartedActivity.action)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        val now = Calendar.getInstance()
        val today = "${now.get(Calendar.DAY_OF_MONTH)}/${now.get(Calendar.MONTH) + 1}/${now.get(Calendar.YEAR)}"
        assertEquals(today, form()["authorization_date"])
        assertEquals(page, awaitNextStarted(screen).getStringExtra("EXTRA_URL"))
    }

    @Test
    fun withoutPushTokenContinueSendsNothingAndReturnsToThePage() {
        val screen = openFromLink()

        screen.findViewById<TextView>(R.id.btnContinue).performClick()

        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
        assertEquals(page, awaitNextStarted(screen).getStringExtra("EXTRA_URL"))
    }

    @Test
    fun withoutUserTokenEitherAnswerStillRegistersAndReturns() {
        prefs().edit().putString("FCM_TOKEN", "push-1").commit()
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setResponseCode(401))
        val link = "https://notification_permissions?return_url=$page"

        // The user denies the system's dialog.
        val denied = openFromLink(link)
        denied.findViewById<Button>(R.id.btnAction).performClick()
        val asked = shadowOf(denied).lastRequestedPermission
        denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("", form()["user_token"])
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(denied).nextStartedActivity.action)
        assertEquals(page, awaitNextStarted(denied).getStringExtra("EXTRA_URL"))

        // The permission was granted before.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val granted = openFromLink(link)
        granted.findViewById<Button>(R.id.btnAction).performClick()
        assertEquals("push-1", form()["token"])
        assertEquals(page, awaitNextStarted(granted).getStringExtra("EXTRA_URL"))
    }

    @Test
    fun afterAnEarlierDenialSettingsOpenAndTheScreenCanStillAnswer() {
        prefs().edit().putString("FCM_TOKEN", "push-1").commit()
        server.enqueue(MockResponse().setResponseCode(200))
        val screen = openFromLink()
        shadowOf(screen.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)

        screen.findViewById<Button>(R.id.btnAction).performClick()
        val settings = shadowOf(screen).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(screen.packageName, settings.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE))

        // Back from the settings, the user can still answer: here, continue.
        val continueButton = screen.findViewById<TextView>(R.id.btnContinue)
        assertTrue(continueButton.isEnabled && screen.findViewById<Button>(R.id.btnAction).isEnabled)
        continueButton.performClick()
        assertEquals("", form()["authorization_date"])
        assertEquals(page, awaitNextStarted(screen).getStringExtra("EXTRA_URL"))
    }

    @Test
    fun installedAppsAreSentThenTheAppReturnsToThePageEvenWithTheServerDown() {
        prefs().edit().putString("user_token", "T").commit()
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        for (name in listOf("com.bank.one", "com.game.two")) {
            packages.installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name }
            })
        }
        server.enqueue(MockResponse().setResponseCode(200))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = main.findViewById<WebView>(R.id.wvMain)
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "https://send_installed_apps?return_url=$page"))
        val intent = shadowOf(main).nextStartedActivity
        val screen = Robolectric.buildActivity(InstalledAppsActivity::class.java, intent).setup().get()

        val sent = fields()
        assertEquals("T", sent.toMap()["user_token"])
        assertEquals(prefs().getString("UUID", null), sent.toMap()["uuid"])
        val names = sent.filter { it.first == "packages[]" }.map { it.second }
        assertTrue(names.containsAll(listOf("com.bank.one", "com.game.two")))
        assertEquals(page, awaitNextStarted(screen).getStringExtra("EXTRA_URL"))

        server.shutdown()
        val again = Robolectric.buildActivity(InstalledAppsActivity::class.java, intent).setup().get()
        assertEquals(page, awaitNextStarted(again).getStringExtra("EXTRA_URL"))
    }

    @Test
    fun newPushTokenIsSaved() {
        Robolectric.setupService(PushMessagingService::class.java).onNewToken("push-2")
        assertEquals("push-2", prefs().getString("FCM_TOKEN", null))
    }
}
