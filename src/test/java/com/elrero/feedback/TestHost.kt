/*
 * Plays the host app for the tests: an AnalysisCallback that records each click and exposure as
 * one string and keeps the WebView it was bound to. setUp resets every manager field the tests
 * change, installs a new recorder as the analytics callback and returns it. It must run before a
 * page opens, because the manager is one shared instance and values from an earlier test would
 * otherwise carry over.
 */
package com.elrero.feedback

import android.app.Activity
import android.webkit.WebView
import android.app.Application
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** The host app's part for the tests: a FeedbackManager set up afresh, and analytics recorded. */
class TestHost : FeedbackManager.AnalysisCallback {
    val events = mutableListOf<String>()
    var boundWebView: WebView? = null

    override fun click(event: String, name: String, from: String?) {
        // Recorded as click, event, name and from joined by spaces, for example "click
        // feedbackNoNetwork retry settings"; a null from prints as null.
        events += "click $event $name $from"
    }

    override fun exposure(event: String, from: String?) {
        events += "exposure $event $from"
    }

    override fun bindAthenaForH5(webView: WebView, activity: Activity) {
        boundWebView = webView
    }

    companion object {
        const val URL = "https://feedback.test/h5"

        fun setUp(): TestHost = TestHost().also {
            FeedbackManager.instance.apply {
                feedbackUrl = URL
                feedbackConfig = null
                setTelegramJumpUrl("")
                setDarkMode(false)
                baseParamObj = org.json.JSONObject().put("appId", "host")
                offlineFeedbackClickCallback = null
                analysisCallback = it
            }
        }

        val app: Application get() = RuntimeEnvironment.getApplication()

        /** Builds the activity that the SDK last started, as the system would. */
        fun <T : Activity> nextStarted(type: Class<T>): ActivityController<T> =
            Robolectric.buildActivity(type, shadowOf(app).nextStartedActivity).setup()
    }
}
