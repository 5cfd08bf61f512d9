/*
 * Animates a view's vertical scale from 0 to 1 when it starts hidden, or from 1 to 0 when it
 * starts visible. The direction is chosen once, in the constructor, from the view's current
 * visibility.
 */
package com.welberio.taximongerdriver;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Unfolds a hidden view or folds a shown one. A hidden view is made visible at once (a gone view
 * draws no frames); a shown one is set gone when the animation ends.
 */
public class ExpandAnimation extends Animation {
	private final View mView;
	private final boolean mShow;

	public ExpandAnimation(View view, int duration) {
		mView = view;
		mShow = view.getVisibility() != View.VISIBLE;
		setDuration(duration);
		if (mShow)
			mView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// At interpolatedTime 0.25 the scale is 0.25 when showing and 0.75 when hiding.
		t.getMatrix().setScale(1f, mShow ? interpolatedTime : 1f - interpolatedTime);
		if (interpolatedTime >= 1f && !mShow)
			mView.setVisibility(View.GONE);
	}
}
