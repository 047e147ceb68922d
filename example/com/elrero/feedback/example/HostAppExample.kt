/*
 * The README's start example: a host app's part, run under Robolectric, the Android host here.
 * It sets up FeedbackManager, opens the middle page, taps "Send us a message" as a user would,
 * and prints what the SDK did. Run it with: mvn -q test -Dtest=HostAppExample
 */
package com.elrero.feedback.example

import android.app.Activity
import android.view.View
import android.webkit.WebView
import com.elrero.feedback.FeedbackConfig
import com.elrero.feedback.FeedbackManager
import com.elrero.feedback.MiddlePageActivity
import com.elrero.feedback.R
import com.elrero.feedback.WebContainerActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs under RobolectricTestRunner, which supplies the Android runtime the pages need; nothing is
 * asserted, and each step is printed.
 */
@RunWith(RobolectricTestRunner::class)
class HostAppExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Every setting goes on the single shared manager before any page opens, because
        // startFeedbackPage and the pages read these values when they start.
        FeedbackManager.instance.apply {
            feedbackUrl = "https://feedback.example.com/h5"
            setTelegramJumpUrl("https://t.me/example")
            // The getter hands out a fresh copy at each read, so keys a page adds never come back
            // into these base params.
            baseParamObj = JSONObject().put("appId", "example").put("lang", "en")
            // Travels to the feedback page in its start intent, where the tests read it back as
            // the parcelable extra named config.
            feedbackConfig = FeedbackConfig().apply {
                defaultTag = "bug"
                defaultSubTag = listOf("crash")
            }
            setDarkMode(false)
            offlineFeedbackClickCallback = object : FeedbackManager.OfflineFeedbackClickCallback {
                override fun onOfflineFeedbackClick() = println("host: offline feedback tapped")
            }
            analysisCallback = object : FeedbackManager.AnalysisCallback {
                override fun click(event: String, name: String, from: String?) =
                    println("host analytics: click $event $name from=$from")

                override fun exposure(event: String, from: String?) =
                    println("host analytics: exposure $event from=$from")

                override fun bindAthenaForH5(webView: WebView, activity: Activity) =
                    println("host analytics: bound to the WebView of ${activity.javaClass.simpleName}")
            }
        }

        // Under Robolectric this only records the start intent; nothing runs until that intent is
        // taken and built below.
        MiddlePageActivity.start(app, "example")
        val startedMiddle = shadowOf(app).nextStartedActivity
        println("SDK started ${startedMiddle.component!!.shortClassName}")
        // setup() takes the activity through create, start and resume, as the system would after
        // the intent.
        val middle = Robolectric.buildActivity(MiddlePageActivity::class.java, startedMiddle).setup().get()

        // The tests show this tap starts the feedback page with the manager's URL and the from
        // value given to start, then finishes the middle page.
        middle.findViewById<View>(R.id.send_msg_btn).performClick()
        val startedPage = shadowOf(app).nextStartedActivity
        println("send_msg_btn started ${startedPage.component!!.shortClassName} with url=" +
            "${startedPage.getStringExtra("url")} from=${startedPage.getStringExtra("from")}; " +
            "middle page closing=${middle.isFinishing}")
        val page = Robolectric.buildActivity(WebContainerActivity::class.java, startedPage).setup().get()
        // lastLoadedUrl is the URL the page passed to loadUrl, here the feedbackUrl set above.
        println("feedback page loaded ${shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl}")
    }
}
