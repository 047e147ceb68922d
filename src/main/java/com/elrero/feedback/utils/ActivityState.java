/*
 * Lifecycle stages an activity can be recorded as being in.
 */
package com.elrero.feedback.utils;

public enum ActivityState {
    CREATED,
    STARTED,
    RESUMED,
    PAUSED,
    STOPPED,
    DESTROYED
}
