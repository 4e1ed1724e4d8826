/*
 * Shows the introduction screen: it only inflates its layout on top of BaseActivity.
 */
package com.zenvetec;

import android.os.Bundle;

import com.teltalix.incell.R;

public class IntroductionDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduction_detail);
	}
}
