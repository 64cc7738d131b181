package com.pridarex.app

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import com.bravirex.metamap_sdk.VerificationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MetamapTest {
    private val done = "https://www.pridarex.com/verified"
    private val retry = "https://www.pridarex.com/verify-again"
    private val query = "email=a@b.c&user_id=7&user=Ana&success_url=$done&success_url_text=Listo" +
        "&failure_url=$retry&failure_url_text=Reintentar"

    /** Opens MetamapActivity as MainActivity does after open, and returns it with the flow it started. */
    private fun startFlow(open: (WebView) -> Unit): Pair<MetamapActivity, Intent> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        open(main.findViewById(R.id.wvMain))
        val metamap = Robolectric.buildActivity(MetamapActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val flow = shadowOf(metamap).nextStartedActivityForResult.intent
        assertEquals(VerificationActivity::class.java.name, flow.component!!.className)
        assertEquals(listOf("a@b.c", "7", "Ana"), listOf("email", "user_id", "user").map { flow.getStringExtra(it) })
        return metamap to flow
    }

    private fun assertReturnedTo(metamap: MetamapActivity, url: String, text: String) {
        assertEquals(url, shadowOf(metamap).nextStartedActivity.getStringExtra("EXTRA_URL"))
        assertEquals(text, ShadowToast.getTextOfLatestToast())
        assertTrue(metamap.isFinishing)
    }

    @Test
    fun verifiedUserReturnsAtTheSuccessUrl() {
        val (metamap, flow) = startFlow { view ->
            assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "https://metamap?$query"))
        }
        shadowOf(metamap).receiveResult(flow, Activity.RESULT_OK, null)
        assertReturnedTo(metamap, done, "Listo")
    }

    @Test
    fun aLinkWithoutTheTextsStillVerifies() {
        val (metamap, flow) = startFlow { view ->
            val link = "https://metamap?" + query.replace("&success_url_text=Listo", "").replace("&failure_url_text=Reintentar", "")
            assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, link))
        }
        shadowOf(metamap).receiveResult(flow, Activity.RESULT_OK, null)
        assertEquals(done, shadowOf(metamap).nextStartedActivity.getStringExtra("EXTRA_URL"))
    }

    @Test
    fun theStandInsAnswerFromTheMetamapPathReturnsAtTheFailureUrl() {
        val (metamap, flow) = startFlow { view ->
            shadowOf(view).webViewClient.doUpdateVisitedHistory(view, "https://www.pridarex.com/metamap?$query", false)
        }
        val service = shadowOf(Robolectric.buildActivity(VerificationActivity::class.java, flow).setup().get())
        shadowOf(metamap).receiveResult(flow, service.resultCode, service.resultIntent)
        assertReturnedTo(metamap, retry, "Reintentar")
    }
}
