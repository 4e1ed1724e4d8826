/*
 * Lets the user draw a new locus pattern on LocusPassView and saves it. A pattern string shorter
 * than three characters is refused with a toast. Otherwise Utils.getMD5 of it is stored as
 * locusPassword and useLocusPass is set to true. Result code 2004 is then returned and the screen
 * closes. Back is ignored, so finish is called only after a pattern is saved.
 */
package com.zenvetec.security;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.zenvetec.BaseActivity;
import com.zenvetec.util.Utils;
import com.zenvetec.view.LocusPassView;
import com.teltalix.incell.R;

public class LocusSetActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locus_set);
		final SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
		LocusPassView locusView = (LocusPassView) findViewById(R.id.locusview);
		locusView.setOnCompleteListener(new LocusPassView.OnCompleteListener() {
			@Override
			public void onComplete(String psw) {
				if (psw.length() < 3) {
					Toast.makeText(
							LocusSetActivity.this,
							Utils.getString(LocusSetActivity.this,
									R.string.link_atleast_three),
							Toast.LENGTH_SHORT).show();
				} else {
					sp.edit()
							.putString("locusPassword", Utils.getMD5(psw))
							.commit();
					sp.edit().putBoolean("useLocusPass", true).commit();
					setResult(2004);
					finish();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
	}
}
