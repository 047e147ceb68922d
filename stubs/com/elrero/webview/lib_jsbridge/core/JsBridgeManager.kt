/*
 * Stand-in for the jsbridge library's JsBridgeManager, which can't be had here: calls the target's
 * method of the given name that takes (Context, Map, JsCallback), and throws when it has none.
 */
package com.elrero.webview.lib_jsbridge.core

import android.content.Context
import com.elrero.webview.lib_jsbridge.callback.JsCallback

class JsBridgeManager(private val target: Any) {

    fun executeMethodByName(context: Context, methodName: String, params: Map<String, Any>, jsCallback: JsCallback) {
        target.javaClass
            .getMethod(methodName, Context::class.java, Map::class.java, JsCallback::class.java)
            .invoke(target, context, params, jsCallback)
    }
}
