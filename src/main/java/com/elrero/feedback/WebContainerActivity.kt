/*
 * Shows a feedback web page full-screen in a WebView, launched through the companion start method
 * with a URL, a source tag and an optional config as extras. onCreate reads those extras, wires
 * the back, offline-feedback and retry buttons, sets up the WebView and loads the URL. A failed
 * main-frame load saves the failing URL, replaces the page with about:blank and shows the error
 * layout, and retry later reloads the saved URL. Page script reaches native code through a JSON
 * bridge that answers "getBaseParams" either synchronously or through a JavaScript callback, and a
 * file chooser request is held open until onActivityResult answers it. onDestroy undoes what
 * onCreate set up: the network receiver, the progress animation, pending posts and the WebView.
 */
package com.elrero.feedback

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.animation.ObjectAnimator

import com.elrero.feedback.jsbridge.FeedbackJavascriptInterface
import com.elrero.feedback.utils.BarUtils

import org.json.JSONArray
import org.json.JSONObject

class WebContainerActivity : Activity() {

    companion object {
        private const val KEY_URL = "url"
        private const val KEY_FROM = "from"
        private const val KEY_CONFIG = "config"
        private const val CHOOSE_IMG_REQUEST_CODE = 1024
        private const val BLANK_URL = "about:blank"

        /**
         * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the screen; the config is read
         * back in onCreate with getParcelableExtra.
         */
        public fun start(context: Context, url: String, from: String?, feedbackConfig: FeedbackConfig?) {
            val intent = Intent(context, WebContainerActivity::class.java).apply {
                putExtra(KEY_URL, url)
                putExtra(KEY_FROM, from)
                putExtra(KEY_CONFIG, feedbackConfig)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private lateinit var progressBar: ProgressBar
    private lateinit var webView: WebView
    private lateinit var errorLayout: View
    /**
     * Main-frame URL saved before an error swaps in the blank page; retry reloads it and falls
     * back to the launch URL while it is null.
     */
    private var currentUrl: String? = null
    /**
     * Pending chooser callback; every path that answers it also sets it to null, so a later
     * chooser request never answers it a second time.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var from: String? = null
    private var config: FeedbackConfig? = null
    /**
     * Bridge methods run off the main thread, so WebView calls made from them are posted through
     * this handler; onDestroy clears its queue.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var fakeProgressAnimator: ObjectAnimator? = null
    /**
     * Registered at the end of onCreate and unregistered in onDestroy; it is built with this
     * activity.
     */
    val networkReceiver = NetworkReceiver(this)

    /**
     * activeNetworkInfo is null when there is no default network, which counts as offline.
     */
    fun isNetworkAvailable(): Boolean {
        val connectService = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = connectService.activeNetworkInfo
        return info != null && info.isConnected
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.feedback_web_container)
        from = intent.getStringExtra(KEY_FROM)
        // Stays null when no config extra was passed, and attachConfig then adds no fields.
        config = intent.getParcelableExtra(KEY_CONFIG)
        progressBar = findViewById(R.id.progress_bar)
        webView = findViewById(R.id.web_view)
        errorLayout = findViewById(R.id.error_layout)

        // Checks run in order: a URL containing closePage=1 finishes at once; the blank error page
        // logs a back click under the no-network event and finishes; otherwise the WebView steps
        // back through its history and finishes only when there is none left.
        findViewById<View>(R.id.back).setOnClickListener {
            if (webView.url?.contains("closePage=1") == true) {
                finish()
            } else {
                if (webView.url == BLANK_URL) {
                    recordBackClickEvent()
                    finish()
                } else {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                }
            }
        }
        val offlineFeedbackBtn = findViewById<View>(R.id.offline_feedback)
        // The offline button is made visible and given a listener only when a callback is
        // registered.
        if (FeedbackManager.instance.offlineFeedbackClickCallback != null) {
            offlineFeedbackBtn.visibility = View.VISIBLE
            offlineFeedbackBtn.setOnClickListener {
                FeedbackManager.instance.offlineFeedbackClickCallback?.onOfflineFeedbackClick()
                finish()
                FeedbackManager.instance.analysisCallback?.click("feedbackNoNetwork", "offlineFeedback", from)
            }
        }
        // Clients and bridges are set up before the first loadUrl so the first page already has
        // them.
        setupWebView()
        setUpImmerseStatusBar()
        // Throws if the url extra is absent; start always puts one.
        val url = intent.getStringExtra(KEY_URL)!!
        webView.loadUrl(url)

        // Retry hides the error layout; when still offline it makes no load and only runs a 2000
        // ms progress animation from 0 to 100 with a listener given this activity, and when online
        // it reloads the saved URL.
        findViewById<View>(R.id.retry).setOnClickListener {
            errorLayout.visibility = View.GONE
            FeedbackManager.instance.analysisCallback?.click("feedbackNoNetwork", "retry", from)
            if (!isNetworkAvailable()) {
                // 重启执行进度动画
                fakeProgressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 100).apply {
                    duration = 2000
                    addListener(FakeProgressListener(this@WebContainerActivity))
                    start()
                }
                progressBar.visibility = View.VISIBLE
            } else {
                webView.loadUrl(currentUrl ?: url)
            }
        }

        // The no-network exposure event is sent only when the device is offline at launch.
        if (!isNetworkAvailable()) {
            FeedbackManager.instance.analysisCallback?.exposure("feedbackNoNetwork", from)
        }
        registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    private fun recordBackClickEvent() {
        FeedbackManager.instance.analysisCallback?.click("feedbackNoNetwork", "back", from)
    }

    private fun setUpImmerseStatusBar() {
        BarUtils.setStatusBarColor(this, Color.WHITE)
        BarUtils.setStatusBarLightMode(this, true)
    }

    private fun setupWebView() {
        // File URLs may be loaded, but script on them cannot reach other files or other origins.
        webView.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            domStorageEnabled = true
            allowContentAccess = true
        }
        webView.setBackgroundColor(Color.WHITE)
        webView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView, url: String) {
                progressBar.visibility = View.GONE
            }

            // Any URL not starting with "http" (which also matches https), such as tel:, is
            // cancelled by returning true and is opened nowhere else.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (!url.startsWith("http")) {
                    return true
                }
                return false
            }

            // Network-level failures take the same path as HTTP errors, with a null response.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                onReceivedHttpError(view, request, null)
            }

            override fun onReceivedHttpError(view: WebView,
                                             request: WebResourceRequest, errorResponse: WebResourceResponse?) {
                // Only main-frame failures switch to the error page; failed images or scripts are
                // ignored. Skipping BLANK_URL keeps the saved URL from being replaced by the blank
                // page itself.
                if (request.isForMainFrame) {
                    if (webView.url != BLANK_URL) {
                        currentUrl = webView.url
                    }
                    webView.loadUrl(BLANK_URL)
                    errorLayout.visibility = View.VISIBLE
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                // The bar is shown again for every value below 100, so a new load brings it back
                // after an earlier page hid it.
                if (newProgress == 100) {
                    progressBar.visibility = View.GONE
                } else {
                    progressBar.visibility = View.VISIBLE
                }
            }

            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                // A still-pending earlier request is answered with null first, so the page is not
                // left waiting on it.
                if (this@WebContainerActivity.filePathCallback != null) {
                    this@WebContainerActivity.filePathCallback?.onReceiveValue(null)
                }
                this@WebContainerActivity.filePathCallback = filePathCallback
                val intent = fileChooserParams.createIntent()
                // Returning true tells the WebView the app will answer the callback; the intent
                // comes from the page's chooser parameters.
                startActivityForResult(intent, CHOOSE_IMG_REQUEST_CODE)
                return true
            }
        }
        webView.addJavascriptInterface(object {

            /**
             * 同步调用方式，js那边有返回值
             * @param data 数据
             * @return 结果
             */
            @JavascriptInterface
            fun callWebView(data: String?): String? {
                // Expects text like {"method":"getBaseParams","params":{...}}; empty input or a
                // missing method returns null to the script.
                if (data.isNullOrEmpty()) {
                    return null
                }
                val json = JSONObject(data)
                val method = json.optString("method")
                if (method.isEmpty()) {
                    return null
                }
                val params = json.optJSONObject("params")
                return handleSyncCallFromWeb(method, params)
            }

            private fun handleSyncCallFromWeb(method: String, params: JSONObject?): String? {
                // The source tag and config fields are written into the object FeedbackManager
                // returns, and its text is the reply; any other method returns null.
                if (method == "getBaseParams") {
                    val json =
                        FeedbackManager.instance.baseParamObj
                    json.put("from", from)
                    attachConfig(json)
                    return json.toString()
                }
                return null
            }

            /**
             * 异步调用方式，js不需要返回值，成功后通过handleWebViewCallback回调
             * @param data 数据
             */
            @JavascriptInterface
            fun callWebViewAsync(data: String?) {
                // Both a method and a callbackId are required; without either the call returns
                // with no reply.
                if (data.isNullOrEmpty()) {
                    return
                }
                val json = JSONObject(data)
                val method = json.optString("method")
                if (method.isEmpty()) {
                    return
                }
                val callbackId = json.optString("callbackId")
                if (callbackId.isEmpty()) {
                    return
                }
                val params = json.optJSONObject("params")
                handleAsyncCallFromWeb(method, params, callbackId)
            }

            private fun handleAsyncCallFromWeb(method: String, params: JSONObject?, callbackId: String) {
                // For callbackId "7" the reply is {"result":{...,"from":...},"callbackId":"7"},
                // quoted as a JS string literal and passed to handleWebViewCallback on the main
                // thread; other methods get no callback.
                if (method == "getBaseParams") {
                    val json = JSONObject()
                    val baseParamJson =
                        FeedbackManager.instance.baseParamObj
                    baseParamJson.put("from", from)
                    attachConfig(baseParamJson)
                    json.put("result", baseParamJson)
                    json.put("callbackId", callbackId)
                    // Pass the JSON text as a properly escaped JS string literal
                    mainHandler.post { webView.loadUrl("javascript:handleWebViewCallback(${JSONObject.quote(json.toString())})") }
                }
            }

        }, "WebViewJavascriptBridge")
        webView.addJavascriptInterface(FeedbackJavascriptInterface(webView), "FeedbackJavascriptInterface")
        FeedbackManager.instance.analysisCallback?.bindAthenaForH5(webView, this)
    }

    private fun attachConfig(json: JSONObject) {
        // Each field is added only when it is neither null nor empty; the sub tags are copied one
        // by one into a JSON array, for example ["a","b"].
        val defaultTag = config?.defaultTag
        if (!defaultTag.isNullOrEmpty()) {
            json.put("defaultTag", defaultTag)
        }
        val defaultSubTag = config?.defaultSubTag
        if (!defaultSubTag.isNullOrEmpty()) {
            val arr = JSONArray()
            defaultSubTag.forEach { arr.put(it) }
            json.put("defaultSubTag", arr)
        }
        val firstPage = config?.firstPage
        if (!firstPage.isNullOrEmpty()) {
            json.put("firstPage", firstPage)
        }
    }

    /**
     * Follows the same order as the back button: closePage=1 and the blank error page leave the
     * key to the default handling, with the blank page also logging a back click; otherwise a page
     * with history goes back and the key is consumed.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.url?.contains("closePage=1") == true) {
                return super.onKeyUp(keyCode, event)
            }
            if (webView.url == BLANK_URL) {
                recordBackClickEvent()
                return super.onKeyUp(keyCode, event)
            }
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The callback is answered with null on cancel or with the picked URIs on success, then
        // cleared in every case.
        if (requestCode == CHOOSE_IMG_REQUEST_CODE) {
            when(resultCode) {
                RESULT_CANCELED -> {
                    filePathCallback?.onReceiveValue(null)
                }
                RESULT_OK -> {
                    val result = parseActivityResult(data)
                    filePathCallback?.onReceiveValue(result)
                }
            }
            filePathCallback = null
        }
    }

    /**
     * Multi-select clip data takes precedence, so three picked items give three URIs; otherwise
     * the single data URI is used, and null when neither is present.
     */
    private fun parseActivityResult(data: Intent?): Array<Uri>? {
        if (data == null) {
            return null
        }
        val dataString = data.dataString
        val clipData = data.clipData
        return if (clipData != null) {
            Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
        } else if (dataString != null) {
            arrayOf(Uri.parse(dataString))
        } else {
            null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the receiver registered in onCreate and stops the retry animation so neither
        // outlives the activity.
        unregisterReceiver(networkReceiver)
        fakeProgressAnimator?.cancel()
        fakeProgressAnimator = null
        // Pending bridge answers are dropped and the WebView released, so neither keeps the page.
        mainHandler.removeCallbacksAndMessages(null)
        (webView.parent as ViewGroup).removeView(webView)
        webView.destroy()
    }

}
