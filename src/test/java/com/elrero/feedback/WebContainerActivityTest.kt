package com.elrero.feedback

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebContainerActivityTest {

    private lateinit var host: TestHost

    @Before
    fun setUp() {
        host = TestHost.setUp()
    }

    private fun openFeedbackPage(config: FeedbackConfig? = null): WebContainerActivity = openController(config).get()

    private fun openController(config: FeedbackConfig? = null): ActivityController<WebContainerActivity> {
        FeedbackManager.instance.feedbackConfig = config
        FeedbackManager.startFeedbackPage(TestHost.app, "settings")
        return TestHost.nextStarted(WebContainerActivity::class.java)
    }

    private fun setOnline(online: Boolean) {
        val cm = TestHost.app.getSystemService(ConnectivityManager::class.java)
        if (!online) {
            shadowOf(cm).setActiveNetworkInfo(null)
        }
    }

    private val WebContainerActivity.webView: WebView get() = findViewById(R.id.web_view)
    private val WebContainerActivity.shadowWeb: ShadowWebView get() = shadowOf(webView)
    private fun WebContainerActivity.view(id: Int): View = findViewById(id)

    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun fail(page: WebContainerActivity, url: String, mainFrame: Boolean) {
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        page.shadowWeb.webViewClient.onReceivedError(page.webView, request(url, mainFrame), error)
    }

    private fun failMainFrame(page: WebContainerActivity) = fail(page, TestHost.URL, true)

    private fun chooser(page: WebContainerActivity, callback: ValueCallback<Array<Uri>>) {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        assertTrue(page.shadowWeb.webChromeClient.onShowFileChooser(page.webView, callback, params))
    }

    @Test
    fun pageLoadsUrlWithWhiteLightBarAndFollowsProgress() {
        val page = openFeedbackPage()
        assertEquals(TestHost.URL, page.shadowWeb.lastLoadedUrl)
        assertTrue(page.webView.settings.javaScriptEnabled)
        assertEquals(0xFFFFFFFF.toInt(), page.window.statusBarColor)
        assertTrue(page.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        assertSame(page.webView, host.boundWebView)

        val client = page.shadowWeb.webViewClient
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("tg://resolve?domain=x", true)))
        assertFalse(client.shouldOverrideUrlLoading(page.webView, request("https://feedback.test/next", true)))

        val progress = page.findViewById<ProgressBar>(R.id.progress_bar)
        page.shadowWeb.webChromeClient.onProgressChanged(page.webView, 40)
        assertEquals(40, progress.progress)
        assertEquals(View.VISIBLE, progress.visibility)
        page.shadowWeb.webChromeClient.onProgressChanged(page.webView, 100)
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun loadErrorShowsErrorLayoutAndRetryOnlineReloadsFailedUrl() {
        val page = openFeedbackPage()
        fail(page, "https://feedback.test/a.png", false)
        assertEquals(View.GONE, page.view(R.id.error_layout).visibility)

        failMainFrame(page)
        assertEquals("about:blank", page.shadowWeb.lastLoadedUrl)
        assertEquals(View.VISIBLE, page.view(R.id.error_layout).visibility)
        // about:blank failing too keeps the first failed URL for retry.
        failMainFrame(page)

        page.view(R.id.retry).performClick()
        assertEquals(View.GONE, page.view(R.id.error_layout).visibility)
        assertEquals(TestHost.URL, page.shadowWeb.lastLoadedUrl)
        assertEquals(listOf("click feedbackNoNetwork retry settings"), host.events)
    }

    @Test
    fun offlinePageReportsExposureAndRetryPlaysFakeProgress() {
        setOnline(false)
        val page = openFeedbackPage()
        assertEquals(listOf("exposure feedbackNoNetwork settings"), host.events)
        failMainFrame(page)

        page.view(R.id.retry).performClick()
        assertEquals(View.GONE, page.view(R.id.error_layout).visibility)
        assertEquals(View.VISIBLE, page.view(R.id.progress_bar).visibility)
        assertEquals("about:blank", page.shadowWeb.lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertEquals(View.GONE, page.view(R.id.progress_bar).visibility)
        assertEquals(View.VISIBLE, page.view(R.id.error_layout).visibility)
    }

    @Test
    fun destroyCancelsFakeProgressWithoutTouchingViews() {
        setOnline(false)
        val controller = openController()
        val page = controller.get()
        failMainFrame(page)
        page.view(R.id.retry).performClick()
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertEquals(View.GONE, page.view(R.id.error_layout).visibility)
    }

    @Test
    fun networkBackReloadsFailedPageUntilDestroyed() {
        val controller = openController()
        val page = controller.get()
        failMainFrame(page)

        TestHost.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, page.view(R.id.error_layout).visibility)
        assertEquals(TestHost.URL, page.shadowWeb.lastLoadedUrl)

        controller.destroy()
        assertTrue(shadowOf(TestHost.app).registeredReceivers.none { it.broadcastReceiver === page.networkReceiver })
    }

    /** A page that has navigated from its first URL to [next], as the WebView records it. */
    private fun pageAt(next: String): WebContainerActivity = openFeedbackPage().also {
        it.shadowWeb.pushEntryToHistory(TestHost.URL)
        it.shadowWeb.pushEntryToHistory(next)
    }

    @Test
    fun backClosesOnClosePageOrBlankAndStepsBackThroughHistory() {
        var page = pageAt("https://feedback.test/done?closePage=1")
        page.view(R.id.back).performClick()
        assertTrue(page.isFinishing)

        page = pageAt("https://feedback.test/next")
        failMainFrame(page)
        page.view(R.id.back).performClick()
        assertTrue(page.isFinishing)
        assertEquals(listOf("click feedbackNoNetwork back settings"), host.events)

        page = pageAt("https://feedback.test/next")
        page.view(R.id.back).performClick()
        assertFalse(page.isFinishing)
        assertEquals(TestHost.URL, page.webView.url)
        page.view(R.id.back).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun backKeyStepsBackThroughHistoryThenCloses() {
        val page = pageAt("https://feedback.test/next")
        val pressBack = {
            page.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            page.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        pressBack()
        assertEquals(TestHost.URL, page.webView.url)
        assertFalse(page.isFinishing)
        pressBack()
        assertTrue(page.isFinishing)
    }

    @Test
    fun fileChooserHandsPickedUrisBackToThePage() {
        val page = openFeedbackPage()
        val results = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { results += it?.toList() }

        chooser(page, callback)
        val picker = shadowOf(page).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val one = Uri.parse("content://media/1")
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(one))

        chooser(page, callback)
        val several = Intent().apply {
            clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(Uri.parse("content://media/2"))) }
        }
        shadowOf(page).receiveResult(shadowOf(page).nextStartedActivityForResult.intent, Activity.RESULT_OK, several)

        chooser(page, callback)
        shadowOf(page).receiveResult(shadowOf(page).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

        chooser(page, callback)
        chooser(page, callback)
        assertEquals(listOf(listOf(one), listOf(one, Uri.parse("content://media/2")), null, null), results)
    }

    @Test
    fun offlineFeedbackShowsOnlyWithCallbackAndReportsTap() {
        assertEquals(View.GONE, openFeedbackPage().view(R.id.offline_feedback).visibility)

        var taps = 0
        FeedbackManager.instance.offlineFeedbackClickCallback =
            object : FeedbackManager.OfflineFeedbackClickCallback {
                override fun onOfflineFeedbackClick() {
                    taps++
                }
            }
        val page = openFeedbackPage()
        val button = page.view(R.id.offline_feedback)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        assertEquals(1, taps)
        assertTrue(page.isFinishing)
        assertEquals(listOf("click feedbackNoNetwork offlineFeedback settings"), host.events)
    }

    private fun bridge(page: WebContainerActivity): Any = page.shadowWeb.getJavascriptInterface("WebViewJavascriptBridge")

    private fun call(page: WebContainerActivity, name: String, message: String): Any? =
        bridge(page).javaClass.getMethod(name, String::class.java).apply { isAccessible = true }.invoke(bridge(page), message)

    @Test
    fun getBaseParamsSyncCarriesFromAndConfigOfThisPageOnly() {
        val config = FeedbackConfig().apply {
            defaultTag = "bug"
            defaultSubTag = listOf("crash", "ui")
            firstPage = ""
        }
        val first = openFeedbackPage(config)
        val json = JSONObject(call(first, "callWebView", """{"method":"getBaseParams"}""") as String)
        assertEquals("host", json.getString("appId"))
        assertEquals("settings", json.getString("from"))
        assertEquals("bug", json.getString("defaultTag"))
        assertEquals("[\"crash\",\"ui\"]", json.getJSONArray("defaultSubTag").toString())
        assertFalse(json.has("firstPage"))
        assertNull(call(first, "callWebView", """{"method":"unknown"}"""))

        val second = openFeedbackPage()
        val next = JSONObject(call(second, "callWebView", """{"method":"getBaseParams"}""") as String)
        assertEquals(setOf("appId", "from"), next.keys().asSequence().toSet())
    }

    @Test
    fun getBaseParamsAsyncAnswersThroughHandleWebViewCallback() {
        val page = openFeedbackPage()
        call(page, "callWebViewAsync", """{"method":"getBaseParams"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TestHost.URL, page.shadowWeb.lastLoadedUrl)

        call(page, "callWebViewAsync", """{"method":"getBaseParams","callbackId":"cb7"}""")
        shadowOf(Looper.getMainLooper()).idle()
        val script = page.shadowWeb.lastLoadedUrl
        assertTrue(script.startsWith("javascript:handleWebViewCallback("))
        val arg = script.removePrefix("javascript:handleWebViewCallback(").removeSuffix(")")
        val answer = JSONObject(org.json.JSONTokener(arg).nextValue() as String)
        assertEquals("cb7", answer.getString("callbackId"))
        assertEquals("settings", answer.getJSONObject("result").getString("from"))
    }
}
