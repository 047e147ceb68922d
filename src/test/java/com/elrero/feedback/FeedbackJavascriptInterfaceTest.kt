/*
 * Checks the bridge that the feedback page registers as FeedbackJavascriptInterface by posting
 * JSON messages to it as the page's script does, then reading the onJsBridgeCallback script that
 * comes back. Each test starts from a reset manager with dark mode on and opens the feedback page
 * from settings. Every call reuses callback id 7, so answers differ only in their success flag and
 * data.
 */
package com.elrero.feedback

import android.os.Looper
import android.webkit.WebView
import com.elrero.webview.lib_jsbridge.core.BaseJavascriptInterface
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedbackJavascriptInterfaceTest {

    private lateinit var page: WebContainerActivity

    @Before
    fun setUp() {
        TestHost.setUp()
        // Set before the page starts, so getUiMode answers 1 below.
        FeedbackManager.instance.setDarkMode(true)
        FeedbackManager.startFeedbackPage(TestHost.app, "settings")
        page = TestHost.nextStarted(WebContainerActivity::class.java).get()
    }

    /** Calls the bridge as the page's JavaScript does and returns the script run back in the page. */
    private fun callNative(method: String, params: String = "{}"): String {
        val webView = page.findViewById<WebView>(R.id.web_view)
        val bridge = shadowOf(webView).getJavascriptInterface("FeedbackJavascriptInterface") as BaseJavascriptInterface
        bridge.callNative("""{"method":"$method","params":$params,"callbackId":"7"}""")
        // JsCallback posts its evaluateJavascript call to the WebView, so the main looper must run
        // before the script can be read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun pageCallsReachTheSdkAndAnswerThroughTheCallback() {
        assertEquals("onJsBridgeCallback(\"7\", true, \"1\")", callNative("getUiMode"))
        // The data is quoted twice: JSONObject.quote turns {"appId":"host"} into a JS string with
        // escaped quotes, and the Kotlin literal escapes those backslashes again.
        assertEquals("onJsBridgeCallback(\"7\", true, \"{\\\"appId\\\":\\\"host\\\"}\")", callNative("getBaseParams"))

        assertEquals("onJsBridgeCallback(\"7\", true, null)", callNative("openPage", """{"url":"https://feedback.test/faq"}"""))
        val next = shadowOf(TestHost.app).nextStartedActivity
        assertEquals(WebContainerActivity::class.java.name, next.component!!.className)
        assertEquals("https://feedback.test/faq", next.getStringExtra("url"))
        assertEquals("h5", next.getStringExtra("from"))

        // Without a url param, openPage fails with null data and starts nothing.
        assertEquals("onJsBridgeCallback(\"7\", false, null)", callNative("openPage"))
        assertNull(shadowOf(TestHost.app).nextStartedActivity)

        assertFalse(page.isFinishing)
        // The returned script is ignored here; closePage is checked only by the page finishing.
        callNative("closePage")
        assertTrue(page.isFinishing)
    }

    @Test
    fun unknownMethodFailsWithParamsInvalidStatus() {
        assertEquals(
            "onJsBridgeCallback(\"7\", false, \"{\\\"code\\\":1,\\\"msg\\\":\\\"callAndroidNative response: params invalid\\\"}\")",
            callNative("deleteEverything"),
        )
    }
}
