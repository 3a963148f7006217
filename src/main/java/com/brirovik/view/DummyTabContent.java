/*
 * Gives every tab, whatever its tag, a new empty View built from the context passed in.
 */
package com.brirovik.view;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/** TabHost content that shows nothing: the tabs' fragments draw the page. */
public class DummyTabContent implements TabHost.TabContentFactory {
	private Context mContext;

	public DummyTabContent(Context context) {
		mContext = context;
	}

	@Override
	public View createTabContent(String tag) {
		View v = new View(mContext);
		// A zero minimum width and height keep the placeholder from taking space in the tab
		// content area.
		v.setMinimumWidth(0);
		v.setMinimumHeight(0);
		return v;
	}
}
