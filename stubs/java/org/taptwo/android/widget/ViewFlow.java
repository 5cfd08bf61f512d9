// Stand-in for the ViewFlow library's ViewFlow: holds all of its adapter's views as children and shows
// one page at a time; a horizontal fling or setSelection changes the page.
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public class ViewFlow extends ViewGroup {
	private final GestureDetector mDetector;
	private TitleFlowIndicator mIndicator;
	private int mCurrent;

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityX) <= Math.abs(velocityY))
					return false;
				setSelection(mCurrent + (velocityX < 0 ? 1 : -1));
				return true;
			}
		});
	}

	/**
	 * Adapter changes after this are not seen; real ViewFlow observes them.
	 */
	public void setAdapter(Adapter adapter) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++)
			addView(adapter.getView(i, null, this));
		mCurrent = -1;
		setSelection(0);
	}

	public void setSelection(int position) {
		if (position < 0 || position >= getChildCount() || position == mCurrent)
			return;
		mCurrent = position;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setVisibility(i == position ? View.VISIBLE : View.GONE);
		if (mIndicator != null)
			mIndicator.onSwitched(position);
	}

	public int getSelectedItemPosition() {
		return mCurrent;
	}

	public void setFlowIndicator(TitleFlowIndicator indicator) {
		mIndicator = indicator;
		indicator.onSwitched(mCurrent);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = mDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev) || handled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE)
				child.layout(0, 0, r - l, b - t);
		}
	}
}
