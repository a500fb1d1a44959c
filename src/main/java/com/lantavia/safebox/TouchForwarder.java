package com.lantavia.safebox;

import android.view.MotionEvent;
import android.view.View;

/**
 * Forwarder for touch events to the activity's gesture detector.
 */
final class TouchForwarder
    implements View.OnTouchListener {

    /**
     * Base activity.
     */
    private GettingStartedActivity activity;

    /**
     * Constructor.
     * @param a Base activity.
     */
    TouchForwarder(final GettingStartedActivity a) {
        activity = a;
    }

    /**
     * Event handler. It calls the gesture listener callback method.
     * @param v Component that triggers the event.
     * @param event The touch event.
     * @return The response to be returned by the listener callback.
     */
    public boolean onTouch(final View v, final MotionEvent event) {
        // Whatever the gesture detector returns decides whether the touch counts as consumed.
        return activity.gestureDetector.onTouchEvent(event);
    }
}
