/*
 * Supplies the two fixed pages of a swipeable view. getCount and the item and id methods just
 * report the page index. getView inflates a page layout the first time it is asked for and returns
 * that same view afterwards. getTitle reads the matching string resource. LAYOUTS and TITLES are
 * indexed in parallel, so adding a page means extending both arrays.
 */
package com.welberio.taximongerdriver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.taptwo.android.widget.TitleProvider;

/**
 * The two pages of DriverHistory: current month (lvCurrent) first, last three months (lvPrevMonths)
 * second.
 */
public class DiffAdapter extends BaseAdapter implements TitleProvider {

	private static final int[] LAYOUTS = { R.layout.history_current, R.layout.history_prev };
	private static final int[] TITLES = { R.string.lblHistCurrent, R.string.lblHistPrev };

	private final Context pContext;
	private final LayoutInflater mInflater;
	/**
	 * One slot per layout, null until that page is first requested; a position outside the arrays
	 * throws.
	 */
	private final View[] mViews = new View[LAYOUTS.length];

	public DiffAdapter(Context context) {
		pContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return LAYOUTS.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** Each page is inflated once and kept, so the lists DriverHistory fills stay with it. */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mViews[position] == null) {
			mViews[position] = mInflater.inflate(LAYOUTS[position], parent, false);
		}
		return mViews[position];
	}

	public String getTitle(int position) {
		return pContext.getString(TITLES[position]);
	}
}
