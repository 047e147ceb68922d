/*
 * Stand-in for lib_jsbridge's Status, which can't be had here: a result code and message that
 * Gson turns into the JSON handed to the page.
 */
package com.elrero.webview.lib_jsbridge.entity

data class Status(val code: Int, val msg: String)
