/*
 * Tests the middle page that sits between the host and the feedback page: its layout under a
 * transparent status bar, its back button, and the two buttons that hand off to the feedback page
 * or to Telegram. Each test resets the shared manager through TestHost.setUp and then opens the
 * page from settings.
 */
package com.elrero.feedback

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.elrero.feedback.utils.BarUtils
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MiddlePageActivityTest {

    @Before
    fun setUp() {
        TestHost.setUp()
    }

    private fun openMiddlePage(): MiddlePageActivity {
        // start only queues the intent under Robolectric; nextStarted pops it and runs the
        // activity up to resumed.
        MiddlePageActivity.start(TestHost.app, "settings")
        return TestHost.nextStarted(MiddlePageActivity::class.java).get()
    }

    @Test
    fun startShowsLogoUnderTransparentBarAndBackCloses() {
        val page = openMiddlePage()
        assertNotNull(page.findViewById<ImageView>(R.id.app_logo).drawable)
        val title = page.findViewById<View>(R.id.title_placeholder)
        assertTrue(BarUtils.getStatusBarHeight() > 0)
        // The placeholder's top margin equals the bar height, which keeps the title below the
        // transparent bar that the layout extends under.
        assertEquals(BarUtils.getStatusBarHeight(), (title.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        assertEquals(Color.TRANSPARENT, page.window.statusBarColor)
        val flags = page.window.decorView.systemUiVisibility
        assertTrue(flags and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN != 0)
        // The light-status-bar flag is clear, which means light icons on this bar.
        assertEquals(0, flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)

        page.findViewById<View>(R.id.back).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun sendMessageOpensFeedbackPageWithUrlFromAndConfig() {
        val config = FeedbackConfig().apply { defaultTag = "bug" }
        // Set before the page opens; the config travels in the feedback page's start intent under
        // the extra named config.
        FeedbackManager.instance.feedbackConfig = config
        val page = openMiddlePage()

        page.findViewById<View>(R.id.send_msg_btn).performClick()

        val intent = shadowOf(TestHost.app).nextStartedActivity
        assertEquals(WebContainerActivity::class.java.name, intent.component!!.className)
        assertEquals(TestHost.URL, intent.getStringExtra("url"))
        assertEquals("settings", intent.getStringExtra("from"))
        assertEquals("bug", intent.getParcelableExtra<FeedbackConfig>("config")!!.defaultTag)
        assertTrue(page.isFinishing)
    }

    @Test
    fun joinTelegramOpensUrlAndClosesButStaysWithoutUrl() {
        var page = openMiddlePage()
        page.findViewById<View>(R.id.join_telegram_btn).performClick()
        // With the empty URL that TestHost.setUp leaves, the tap neither starts anything nor
        // closes the page.
        assertNull(shadowOf(TestHost.app).nextStartedActivity)
        assertFalse(page.isFinishing)

        // Set while the page is already open, and the next tap uses it, so the URL is read at tap
        // time.
        FeedbackManager.instance.setTelegramJumpUrl("https://t.me/elrero")
        page.findViewById<View>(R.id.join_telegram_btn).performClick()
        val intent = shadowOf(TestHost.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://t.me/elrero", intent.dataString)
        assertTrue(page.isFinishing)

        // With no app that can open the URL, the page still closes.
        page = openMiddlePage()
        // From here Robolectric throws ActivityNotFoundException for intents that no activity
        // resolves; the page still finishes, and nothing is recorded as started.
        shadowOf(TestHost.app).checkActivities(true)
        page.findViewById<View>(R.id.join_telegram_btn).performClick()
        assertNull(shadowOf(TestHost.app).nextStartedActivity)
        assertTrue(page.isFinishing)
    }
}
