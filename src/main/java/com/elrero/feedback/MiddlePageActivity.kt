/*
 * Shows an intermediate screen with two exits: sending feedback through the feedback page, or
 * opening a Telegram link. start() stores the caller's origin string as an extra, and onCreate
 * reads it into from, which is passed on to the feedback page. The screen closes itself after
 * either choice.
 */
package com.elrero.feedback

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.elrero.feedback.utils.BarUtils

class MiddlePageActivity: Activity() {

    companion object {
        private const val FROM = "from"
        fun start(context: Context, from: String?) {
            val intent = Intent(context, MiddlePageActivity::class.java)
            // NEW_TASK is required when start() gets a non-Activity context, such as the
            // application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(FROM, from)
            context.startActivity(intent)
        }
    }

    private var from: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.feedback_middle_page)
        from = intent.getStringExtra(FROM)

        (findViewById<View>(R.id.title_placeholder).layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            BarUtils.getStatusBarHeight()

        // Together with the status-bar-height top margin set just above, a transparent bar lets
        // the layout draw beneath it while the title stays clear.
        BarUtils.setStatusBarColor(this,Color.TRANSPARENT)
        BarUtils.setStatusBarLightMode(this,false)
        val appLogo = findViewById<ImageView>(R.id.app_logo)
        appLogo.setImageDrawable(packageManager.getApplicationInfo(packageName, 0).loadIcon(packageManager))

        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<View>(R.id.send_msg_btn).setOnClickListener {
            FeedbackManager.startFeedbackPage(this, from)
            // Finishing here means going back from the feedback page skips this screen.
            finish()
        }
        findViewById<View>(R.id.join_telegram_btn).setOnClickListener {
            val url: String = FeedbackManager.instance.getTelegramJumpUrl()
            // An empty URL returns early, so the screen stays open.
            if (TextUtils.isEmpty(url)) {
                return@setOnClickListener
            }
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            } catch (e: Exception) {
                // If no app can open the URL, the error is only logged, and the screen still
                // finishes below.
                e.printStackTrace()
            }
            finish()
        }
    }
}
