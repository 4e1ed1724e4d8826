// Stand-in for OverScrollView of the everything.me over-scroll library, which no registry serves:
// a plain ScrollView.
package me.everything.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class OverScrollView extends ScrollView {
	public OverScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
