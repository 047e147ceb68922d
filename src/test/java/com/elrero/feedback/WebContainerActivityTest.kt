/*
 * Drives the feedback page under Robolectric with no real network or page behind it. The tests
 * call the WebView's client callbacks, clicks, back keys, connectivity broadcasts and bridge
 * entries by hand, then check the views, the URL last loaded and the host's recorded analytics.
 * Each test starts with TestHost.setUp and opens pages through startFeedbackPage from settings, so
 * settings is the from value in every expected event and param. openController keeps the
 * controller for tests that destroy the page.
 */
package com.elrero.feedback

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebContainerActivityTest {

    private lateinit var host: TestHost

    @Before
    fun setUp() {
        host = TestHost.setUp()
    }

    /**
     * The config goes on the manager before the start, because startFeedbackPage reads it then;
     * the null default also clears a config that an earlier page in the same test used.
     */
    private fun openController(config: FeedbackConfig? = null) = TestHost.run {
        FeedbackManager.instance.feedbackConfig = config
        FeedbackManager.startFeedbackPage(app, "settings")
        nextStarted(WebContainerActivity::class.java)
    }

    private fun openFeedbackPage(config: FeedbackConfig? = null) = openController(config).get()

    /**
     * Makes the shadow ConnectivityManager report no active network; call it before opening a page
     * that must start offline.
     */
    private fun goOffline() =
        shadowOf(TestHost.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    /**
     * Runs main-looper work that falls due within millis of fake time, for example 2100 lets the
     * retry's progress animation finish; 0 runs only what is due now.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private val WebContainerActivity.webView: WebView get() = findViewById(R.id.web_view)
    private val WebContainerActivity.shadowWeb: ShadowWebView get() = shadowOf(webView)
    private fun WebContainerActivity.visibility(id: Int) = findViewById<View>(id).visibility
    private fun WebContainerActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The shadow WebView loads nothing, so a load failure is made by calling the page's own
     * WebViewClient with this error; mainFrame tells whether the page itself or a resource inside
     * it failed.
     */
    private fun fail(page: WebContainerActivity, url: String = TestHost.URL, mainFrame: Boolean = true) {
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        }
        page.shadowWeb.webViewClient.onReceivedError(page.webView, request(url, mainFrame), error)
    }

    /** A page that has navigated from its first URL to [next], as the WebView records it. */
    private fun pageAt(next: String) = openFeedbackPage().also {
        // Two entries leave the WebView on next with the first URL behind it, so exactly one back
        // step is possible.
        it.shadowWeb.pushEntryToHistory(TestHost.URL)
        it.shadowWeb.pushEntryToHistory(next)
    }

    @Test
    fun pageLoadsUrlWithWhiteLightBarAndFollowsProgress() {
        val page = openFeedbackPage()
        assertEquals(TestHost.URL, page.shadowWeb.lastLoadedUrl)
        assertTrue(page.webView.settings.javaScriptEnabled)
        // With dark mode off from TestHost.setUp, the bar is opaque white with the
        // light-status-bar flag set, that is, dark icons.
        assertEquals(0xFFFFFFFF.toInt(), page.window.statusBarColor)
        assertTrue(page.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        assertSame(page.webView, host.boundWebView)

        val client = page.shadowWeb.webViewClient
        // The page takes over a tg: link (true) and leaves an https link to the WebView (false).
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
        // A failed image inside the page leaves the error layout hidden; only a main-frame failure
        // counts.
        fail(page, "https://feedback.test/a.png", mainFrame = false)
        assertEquals(View.GONE, page.visibility(R.id.error_layout))

        fail(page)
        // A main-frame failure swaps the WebView to about:blank and keeps the failed URL for
        // retry.
        assertEquals("about:blank", page.shadowWeb.lastLoadedUrl)
        assertEquals(View.VISIBLE, page.visibility(R.id.error_layout))
        fail(page) // about:blank failing too keeps the first failed URL

        page.click(R.id.retry)
        assertEquals(View.GONE, page.visibility(R.id.error_layout))
        assertEquals(TestHost.URL, page.shadowWeb.lastLoadedUrl)
        // The network was up when the page opened, so no exposure is recorded; the retry click is
        // the only event.
        assertEquals(listOf("click feedbackNoNetwork retry settings"), host.events)
    }

    @Test
    fun offlinePageReportsExposureOnceAndRetryPlaysFakeProgress() {
        goOffline()
        val controller = openController()
        val page = controller.get()
        assertEquals(listOf("exposure feedbackNoNetwork settings"), host.events)
        fail(page)

        page.click(R.id.retry)
        assertEquals(View.VISIBLE, page.visibility(R.id.progress_bar))
        // Offline, retry shows the progress bar but loads nothing; the WebView stays on
        // about:blank.
        assertEquals("about:blank", page.shadowWeb.lastLoadedUrl)
        idle(2100)
        assertEquals(View.GONE, page.visibility(R.id.progress_bar))
        // When the fake progress ends, FakeProgressListener hides the bar and brings the error
        // layout back.
        assertEquals(View.VISIBLE, page.visibility(R.id.error_layout))

        // Destroyed mid-animation, the cancelled listener leaves the views alone.
        page.click(R.id.retry)
        // The second retry hid the error layout; destroy cancels the running animation, so a
        // layout still hidden after idling shows that onAnimationEnd returned early.
        controller.destroy()
        idle(2100)
        assertEquals(View.GONE, page.visibility(R.id.error_layout))
    }

    @Test
    fun networkBackReloadsFailedPageUntilDestroyed() {
        val controller = openController()
        val page = controller.get()
        fail(page)

        // NetworkReceiver acts only while the error layout shows and the network is up, as
        // Robolectric reports by default; it then clicks retry.
        TestHost.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        assertEquals(View.GONE, page.visibility(R.id.error_layout))
        assertEquals(TestHost.URL, page.shadowWeb.lastLoadedUrl)

        controller.destroy()
        // After destroy, no registered receiver is the page's networkReceiver, so later broadcasts
        // cannot reach a finished page.
        assertTrue(shadowOf(TestHost.app).registeredReceivers.none { it.broadcastReceiver === page.networkReceiver })
    }

    @Test
    fun backClosesOnClosePageOrBlankAndStepsBackThroughHistory() {
        // A current URL carrying closePage=1 makes back close the page at once, even though
        // history could step back.
        var page = pageAt("https://feedback.test/done?closePage=1")
        page.click(R.id.back)
        assertTrue(page.isFinishing)

        page = pageAt("https://feedback.test/next")
        fail(page)
        // With the error layout up, back closes instead of stepping back and records a back click.
        page.click(R.id.back)
        assertTrue(page.isFinishing)
        assertEquals(listOf("click feedbackNoNetwork back settings"), host.events)

        page = pageAt("https://feedback.test/next")
        // With no error, back first steps to the first URL and closes only when no history is
        // left.
        page.click(R.id.back)
        assertFalse(page.isFinishing)
        assertEquals(TestHost.URL, page.webView.url)
        page.click(R.id.back)
        assertTrue(page.isFinishing)
    }

    @Test
    fun backKeyStepsBackThroughHistoryThenCloses() {
        val page = pageAt("https://feedback.test/next")
        // Both halves of a key press are dispatched, as the system delivers a real one.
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
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // Each call passes a new ValueCallback that turns the array into a list, so the results
        // compare by content.
        val choose = {
            page.shadowWeb.webChromeClient.onShowFileChooser(page.webView, { results += it?.toList() }, params)
        }
        // Pops the picker that the page started for a result and hands it back the given result
        // code and data.
        val answer = { code: Int, data: Intent? ->
            val picker = shadowOf(page).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            shadowOf(page).receiveResult(picker, code, data)
        }
        val one = Uri.parse("content://media/1")
        val two = Uri.parse("content://media/2")
        choose()
        answer(Activity.RESULT_OK, Intent().setData(one))
        choose()
        // A single pick arrives as the intent's data and comes back as a one-item list; a multiple
        // pick arrives as clipData and both URIs come back in order.
        answer(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) } })
        choose()
        answer(Activity.RESULT_CANCELED, null)
        choose()
        // Opening a chooser while one is pending adds one null, and the callback left pending adds
        // nothing, so the list ends with four entries.
        choose()
        assertEquals(listOf(listOf(one), listOf(one, two), null, null), results)
    }

    @Test
    fun offlineFeedbackShowsOnlyWithCallbackAndReportsTap() {
        // Without an OfflineFeedbackClickCallback, the offline feedback button stays hidden.
        assertEquals(View.GONE, openFeedbackPage().visibility(R.id.offline_feedback))

        var taps = 0
        FeedbackManager.instance.offlineFeedbackClickCallback =
            object : FeedbackManager.OfflineFeedbackClickCallback {
                override fun onOfflineFeedbackClick() {
                    taps++
                }
            }
        val page = openFeedbackPage()
        assertEquals(View.VISIBLE, page.visibility(R.id.offline_feedback))
        page.click(R.id.offline_feedback)
        assertEquals(1, taps)
        assertTrue(page.isFinishing)
        assertEquals(listOf("click feedbackNoNetwork offlineFeedback settings"), host.events)
    }

    /** Calls WebViewJavascriptBridge's entry [name] as the page's JavaScript does. */
    private fun callBridge(page: WebContainerActivity, name: String, message: String): Any? {
        val bridge = page.shadowWeb.getJavascriptInterface("WebViewJavascriptBridge")
        // getJavascriptInterface returns Any, so the entry is found by reflection; a name the
        // bridge lacks throws NoSuchMethodException.
        return bridge.javaClass.getMethod(name, String::class.java).invoke(bridge, message)
    }

    @Test
    fun getBaseParamsSyncCarriesFromAndConfigOfThisPageOnly() {
        val config = FeedbackConfig().apply {
            defaultTag = "bug"
            defaultSubTag = listOf("crash", "ui")
            firstPage = ""
        }
        val first = openFeedbackPage(config)
        val json = JSONObject(callBridge(first, "callWebView", """{"method":"getBaseParams"}""") as String)
        // The page adds from and the config's defaultTag and defaultSubTag to the host's base
        // params, and leaves out firstPage, which is empty here; the exact-string check also fixes
        // the key order.
        assertEquals("""{"appId":"host","from":"settings","defaultTag":"bug","defaultSubTag":["crash","ui"]}""", json.toString())
        assertNull(callBridge(first, "callWebView", """{"method":"unknown"}"""))

        val second = openFeedbackPage()
        val next = callBridge(second, "callWebView", """{"method":"getBaseParams"}""")
        // The second page, opened without a config, gets only appId and from; the first page's
        // keys don't carry over, because baseParamObj's getter hands each read a fresh copy.
        assertEquals("""{"appId":"host","from":"settings"}""", next)
    }

    @Test
    fun getBaseParamsAsyncAnswersThroughHandleWebViewCallback() {
        val page = openFeedbackPage()
        callBridge(page, "callWebViewAsync", """{"method":"getBaseParams"}""")
        idle()
        // Without a callbackId nothing is sent back, so the last loaded URL is still the page's
        // own.
        assertEquals(TestHost.URL, page.shadowWeb.lastLoadedUrl)

        callBridge(page, "callWebViewAsync", """{"method":"getBaseParams","callbackId":"cb7"}""")
        idle()
        val answer = """{"result":{"appId":"host","from":"settings"},"callbackId":"cb7"}"""
        // With a callbackId, the answer wraps result and callbackId, is quoted as a JS string and
        // is loaded as a javascript: URL that calls handleWebViewCallback.
        assertEquals("javascript:handleWebViewCallback(${JSONObject.quote(answer)})", page.shadowWeb.lastLoadedUrl)

        // Closed before the answer runs, the page drops it and releases its WebView.
        val controller = openController()
        // The shadow is kept before destroy so that the WebView can still be checked afterwards.
        val closed = controller.get().shadowWeb
        callBridge(controller.get(), "callWebViewAsync", """{"method":"getBaseParams","callbackId":"cb8"}""")
        controller.destroy()
        idle()
        assertEquals(TestHost.URL, closed.lastLoadedUrl)
        assertTrue(closed.wasDestroyCalled())
    }
}
