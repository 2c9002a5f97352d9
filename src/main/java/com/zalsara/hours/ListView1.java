/*
 * Shows adapter rows in a list whose host Context must implement OnItemClickListener, or the cast
 * below fails.
 */
package com.zalsara.hours;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ListView1 extends ListView {
	public ListView1(Context context, ArrayAdapter<String> adapter) {
		super(context);

		// The zero-height header takes list position 0, so adapter rows arrive at click listeners
		// from position 1.
		TextView view = new TextView(context);
		view.setHeight(0);
		addHeaderView(view);

		setAdapter(adapter);

		setOnItemClickListener((OnItemClickListener)context);
	}
}
