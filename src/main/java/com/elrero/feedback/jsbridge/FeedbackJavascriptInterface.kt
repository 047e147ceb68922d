/*
 * Receives JSBridge calls from an H5 page in a WebView and routes each one by method name through
 * JsBridgeManager to a matching method in this class that takes (Context, Map, JsCallback?). Each
 * business method replies only through the callback: it returns the SDK base params as a string,
 * closes the host page, opens a URL in WebContainerActivity, or reports the dark-mode flag.
 */
package com.elrero.feedback.jsbridge

import android.app.Activity
import android.content.Context
import android.webkit.WebView
import com.elrero.feedback.FeedbackManager
import com.elrero.feedback.WebContainerActivity
import com.elrero.webview.lib_jsbridge.callback.JsCallback
import com.elrero.webview.lib_jsbridge.core.BaseJavascriptInterface
import com.elrero.webview.lib_jsbridge.core.JsBridgeManager
import com.elrero.webview.lib_jsbridge.entity.Status

/**
 * H5 JavaScript 接口：接收 JSBridge 调用并按方法名分发。
 * - callNative：统一入口
 * - getBaseParams / closePage / openPage / getUiMode：业务快捷调用
 */
class FeedbackJavascriptInterface(webView: WebView) : BaseJavascriptInterface(webView) {

    /**
     * 统一入口：按方法名调用本类中的同名方法；调用失败时回传参数无效状态。
     */
    override fun callNative(context: Context, methodName: String, params: Map<String, Any>, jsCallback: JsCallback) {
        try {
            // A new JsBridgeManager wraps this instance on every call, and the methodName sent by
            // H5 must match one of the methods below.
            JsBridgeManager(this).executeMethodByName(context, methodName, params, jsCallback)
        } catch (e: Exception) {
            // Any exception thrown during dispatch is sent back as Status code 1 with a fixed
            // message, so H5 does not learn the underlying cause.
            jsCallback.callbackFail(getGson().toJson(Status(1, "callAndroidNative response: params invalid")))
        }
    }

    // ==================== 业务方法（H5 经 JSBridge 调用） ====================

    /** H5 请求获取 SDK 的 baseParamObj，以 JSON 字符串形式回传。 */
    fun getBaseParams(
        context: Context,
        map: Map<String, Any>,
        callback: JsCallback?,
    ) {
        // The callback is optional, so a null callback means H5 gets no reply at all.
        callback?.callbackSuccess(FeedbackManager.instance.baseParamObj.toString())
    }

    /** H5 请求关闭当前宿主 Activity。 */
    fun closePage(
        context: Context,
        map: Map<String, Any>,
        callback: JsCallback?,
    ) {
        if (context is Activity) {
            // The page is closed only when the context is an Activity; any other context leaves
            // the page open.
            context.finish()
        }
        // Success is reported even when nothing was finished.
        callback?.callbackSuccess(null)
    }

    /** H5 请求打开新页面：若 map 含 url 且为 String，则启动 WebContainerActivity，否则回传失败。 */
    fun openPage(
        context: Context,
        map: Map<String, Any>,
        callback: JsCallback?,
    ) {
        val url = map["url"]
        // The type check also rejects a missing key and a non-string value, so a numeric url such
        // as 123 leads to callbackFail(null).
        if ( url is String) {
            WebContainerActivity.start(context, url, "h5", null)
            callback?.callbackSuccess(null)
        } else {
            callback?.callbackFail(null)
        }
    }

    /** H5 获取当前 UI 模式，"1" 表示暗黑，"0" 表示非暗黑。 */
    fun getUiMode(
        context: Context,
        map: Map<String, Any>,
        callback: JsCallback?,
    ) {
        // The flag is sent as the string "1" or "0", not as a boolean.
        callback?.callbackSuccess(
            if (FeedbackManager.instance.isDarkMode()) "1" else "0",
        )
    }
}
