/*
 * Stand-in for lib_jsbridge's BaseJavascriptInterface, which can't be had here: a small working
 * replacement with only the members the SDK calls. The page calls callNative with a JSON message
 * {"method": ..., "params": {...}, "callbackId": ...}; the subclass answers through a JsCallback.
 */
package com.elrero.webview.lib_jsbridge.core

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.elrero.webview.lib_jsbridge.callback.JsCallback
import com.google.gson.Gson
import org.json.JSONObject

abstract class BaseJavascriptInterface(private val webView: WebView) {

    private val gson = Gson()

    abstract fun callNative(context: Context, methodName: String, params: Map<String, Any>, jsCallback: JsCallback)

    fun getGson(): Gson = gson

    @JavascriptInterface
    fun callNative(message: String) {
        val json = JSONObject(message)
        val params = json.optJSONObject("params")?.toString() ?: "{}"
        @Suppress("UNCHECKED_CAST")
        val map = gson.fromJson(params, Map::class.java) as Map<String, Any>
        callNative(webView.context, json.optString("method"), map, JsCallback(webView, json.optString("callbackId")))
    }
}
