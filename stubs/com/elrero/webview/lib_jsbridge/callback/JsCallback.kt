/*
 * Stand-in for lib_jsbridge's JsCallback, which can't be had here: hands a native answer back to
 * the page by running onJsBridgeCallback(callbackId, success, data) in the WebView.
 */
package com.elrero.webview.lib_jsbridge.callback

import android.webkit.WebView
import org.json.JSONObject

class JsCallback(private val webView: WebView, private val callbackId: String) {

    fun callbackSuccess(data: String?) = callback(true, data)

    fun callbackFail(data: String?) = callback(false, data)

    private fun callback(success: Boolean, data: String?) {
        val script = "onJsBridgeCallback(${JSONObject.quote(callbackId)}, $success, " +
            "${if (data == null) "null" else JSONObject.quote(data)})"
        webView.post { webView.evaluateJavascript(script, null) }
    }
}
