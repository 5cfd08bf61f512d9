// Stand-in for the ViewFlow library's TitleProvider.
package org.taptwo.android.widget;

public interface TitleProvider {
	String getTitle(int position);
}
