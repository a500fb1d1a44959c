/*
 * Shows a four-page introduction in a ViewFlipper that reacts to swipe gestures, with a row of
 * four indicator images marking the current page. Touches on the flipper go through
 * TouchForwarder, and the GestureDetector built on GettingStartedGestureListener handles them. The
 * displayed page index is saved under TAB_NUMBER and restored together with its indicator when the
 * activity is recreated.
 */
package com.lantavia.safebox;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

public class GettingStartedActivity extends BaseActivity implements View.OnClickListener {

	ViewFlipper viewFlipper;
	GestureDetector gestureDetector;
	/**
	 * Swipe thresholds in pixels. onCreate overwrites these starting values with density-scaled
	 * ones, and because they are static every instance shares them.
	 */
	static int minSwipeDistance = 60;
	static int maxSwipeOffPath = 250;
	
	static int minSwipeVelocity = 100;
    private View.OnTouchListener touchListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.getting_started_layout);
        gestureDetector = new GestureDetector(new GettingStartedGestureListener(this));
        touchListener = new TouchForwarder(this);
        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper1);
        viewFlipper.setOnClickListener(this);
        viewFlipper.setOnTouchListener(touchListener);
        if (savedInstanceState != null) {
            viewFlipper.setDisplayedChild(savedInstanceState.getInt("TAB_NUMBER"));
            showPageIndicator(savedInstanceState.getInt("TAB_NUMBER"));
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // scale the gesture thresholds from dp to pixels
        minSwipeDistance = (int) (metrics.densityDpi*60/160f);
        maxSwipeOffPath = (int) (metrics.densityDpi*250/160f);
        minSwipeVelocity = (int) (metrics.densityDpi*100/160f);
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putInt("TAB_NUMBER", viewFlipper.getDisplayedChild());
    }
    
    /**
     * currentTab must be 0 to 3. Every indicator is reset to inactive before the current one is
     * marked active.
     */
    void showPageIndicator(int currentTab) {

        ImageView[] pagerIndicator = new ImageView[] {
                (ImageView) findViewById(R.id.imgPag1), (ImageView) findViewById(R.id.imgPag2), (ImageView) findViewById(R.id.imgPag3), (ImageView) findViewById(R.id.imgPag4)
        };
        for (ImageView img : pagerIndicator) {
            img.setImageResource(R.drawable.getting_started_inactive);
        }
        pagerIndicator[currentTab].setImageResource(R.drawable.getting_started_active);
    }

    @Override
    public void onClick(View v) {
    }
}
