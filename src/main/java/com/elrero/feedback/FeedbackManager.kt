package com.elrero.feedback

import android.app.Activity
import android.content.Context
import android.webkit.WebView
import org.json.JSONObject

/**
 * The SDK's entry: the host app sets the feedback page URL, the Telegram URL, the base params,
 * the FeedbackConfig, dark mode and its callbacks here, and the pages and JS bridges read them.
 */
class FeedbackManager private constructor() {

    companion object {
        val instance: FeedbackManager by lazy { FeedbackManager() }

        /** Opens the H5 feedback page with the URL and FeedbackConfig that the host set. */
        fun startFeedbackPage(context: Context, from: String?) {
            WebContainerActivity.start(context, instance.feedbackUrl, from, instance.feedbackConfig)
        }
    }

    /** Called when the user taps the offline feedback button on the no-network layout. */
    interface OfflineFeedbackClickCallback {
        fun onOfflineFeedbackClick()
    }

    /** The host's analytics. */
    interface AnalysisCallback {
        fun click(event: String, name: String, from: String?)
        fun exposure(event: String, from: String?)
        fun bindAthenaForH5(webView: WebView, activity: Activity)
    }

    var feedbackUrl: String = ""
    var feedbackConfig: FeedbackConfig? = null
    var offlineFeedbackClickCallback: OfflineFeedbackClickCallback? = null
    var analysisCallback: AnalysisCallback? = null
    private var telegramUrl: String = ""
    private var darkMode = false

    /** A new copy at each read, so what a page adds to it stays out of the next page's params. */
    var baseParamObj: JSONObject = JSONObject()
        get() = JSONObject(field.toString())

    fun getTelegramJumpUrl(): String = telegramUrl

    fun setTelegramJumpUrl(url: String) {
        telegramUrl = url
    }

    fun isDarkMode(): Boolean = darkMode

    fun setDarkMode(darkMode: Boolean) {
        this.darkMode = darkMode
    }
}
