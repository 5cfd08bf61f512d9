// Stand-in for the ViewFlow library's TitleFlowIndicator: a TextView showing the current page's title.
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TitleFlowIndicator extends TextView {
	private TitleProvider mProvider;
	private int mPosition;

	public TitleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTitleProvider(TitleProvider provider) {
		mProvider = provider;
		onSwitched(mPosition);
	}

	void onSwitched(int position) {
		mPosition = position;
		if (mProvider != null)
			setText(mProvider.getTitle(position));
	}
}
