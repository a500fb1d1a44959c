/*
 * Turns horizontal flings on the getting-started screen into page changes of the activity's
 * ViewFlipper. A right-to-left fling moves to the next page, or on the last page saves a per-user
 * preference as false and closes the activity. A left-to-right fling moves back unless the first
 * page is showing. After every fling that is not mostly vertical, the page indicator is set to the
 * displayed child.
 */
package com.lantavia.safebox;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

final class GettingStartedGestureListener extends GestureDetector.SimpleOnGestureListener {
        
    private GettingStartedActivity activity;
    
    GettingStartedGestureListener(GettingStartedActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // Any exception thrown while reading the events or switching pages is caught by the empty
        // handler below.
        try {

            // horizontal swipe detection
            if (Math.abs(e1.getY() - e2.getY()) > GettingStartedActivity.maxSwipeOffPath) {// it was a more vertical swipe
                return false;
            }

            // Example: a fling from x=500 to x=200 travels 300 to the left, and it counts only if
            // 300 exceeds minSwipeDistance and |velocityX| exceeds minSwipeVelocity.
            if (e1.getX() - e2.getX() > GettingStartedActivity.minSwipeDistance && Math.abs(velocityX) > GettingStartedActivity.minSwipeVelocity) {
                // right to left swipe

                if (activity.viewFlipper.getDisplayedChild() == activity.viewFlipper.getChildCount() - 1) {

                    // register not to show the getting started info anymore
                    activity.prefs.edit().putBoolean("SHOW_GETTING_STARTED" + SafeBoxUtils.username, false).commit();

                    // close the getting started screen
                    activity.finish();
                    activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

                } else {

                    // Animations are set before each move because the backward branch replaces
                    // them with the opposite direction.
                    activity.viewFlipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_right));
                    activity.viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_out_to_left));
                    activity.viewFlipper.showNext();

                }

            } else if (e2.getX() - e1.getX() > GettingStartedActivity.minSwipeDistance && Math.abs(velocityX) > GettingStartedActivity.minSwipeVelocity) {
                // left to right swipe

                if (activity.viewFlipper.getDisplayedChild() > 0) {

                    activity.viewFlipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_left));
                    activity.viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_out_to_right));
                    activity.viewFlipper.showPrevious();

                }
            }

            // display the screen active button
            activity.showPageIndicator(activity.viewFlipper.getDisplayedChild());

        } catch (Exception e) {

        }

        // False on every path, so the fling is never reported as consumed.
        return false;

    }

}
