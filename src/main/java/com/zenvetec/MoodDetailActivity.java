/*
 * Shows the text passed in the mood extra and closes on the first touch release anywhere.
 * dispatchTouchEvent sees touches before child views, and the event still goes to super after
 * finish.
 */
package com.zenvetec;

import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import com.teltalix.incell.R;

public class MoodDetailActivity extends BaseActivity{
	TextView moodDetailTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mood_detaill);
		moodDetailTV = (TextView) findViewById(R.id.mood_detail);
		String mood = this.getIntent().getStringExtra("mood");
		moodDetailTV.setText(mood);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_UP){
				finish();
		}
		return super.dispatchTouchEvent(ev);
	}
}
