package com.elrero.feedback

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/**
 * Listens to the retry button's offline progress animation: when it ends the page is still
 * offline, so the progress bar hides and the error layout shows again. A cancelled animation
 * (the page is being destroyed) touches nothing.
 */
class FakeProgressListener(private val activity: WebContainerActivity) : AnimatorListenerAdapter() {

    private var cancelled = false

    override fun onAnimationCancel(animation: Animator) {
        cancelled = true
    }

    override fun onAnimationEnd(animation: Animator) {
        if (cancelled) {
            return
        }
        activity.findViewById<View>(R.id.progress_bar).visibility = View.GONE
        activity.findViewById<View>(R.id.error_layout).visibility = View.VISIBLE
    }
}
