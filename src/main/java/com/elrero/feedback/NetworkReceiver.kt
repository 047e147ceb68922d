package com.elrero.feedback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View

/**
 * Watches connectivity while the feedback page lives: when the network comes back while the
 * error layout shows, the page retries as its retry button does.
 */
class NetworkReceiver(private val activity: WebContainerActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val errorLayout = activity.findViewById<View>(R.id.error_layout)
        if (errorLayout.visibility == View.VISIBLE && activity.isNetworkAvailable()) {
            activity.findViewById<View>(R.id.retry).performClick()
        }
    }
}
