/*
 * Checks a drawn pattern against the one LocusSetActivity saved. Each completed pattern is hashed
 * with Utils.getMD5 and compared with realPass. A match closes the screen; a mismatch shows a
 * toast and keeps it open. Tapping the useSecurityPass text hands over to
 * SecurityPassUnlockActivity instead. Back is ignored and the screen is held in portrait.
 */
package com.zenvetec.security;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetec.util.Utils;
import com.zenvetec.view.LocusPassView;
import com.teltalix.incell.R;

/*unlock screen asking for the locus password*/
public class LocusUnlockActivity extends Activity {
	TextView useSecurityPassTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locus_unlock);
		useSecurityPassTV = (TextView) findViewById(R.id.useSecurityPass);
		useSecurityPassTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LocusUnlockActivity.this,
						SecurityPassUnlockActivity.class);
				startActivity(intent);
				// Finishing here replaces this screen with the password screen rather than leaving
				// it underneath.
				finish();
			}
		});
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		final SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
		// Read once in onCreate; with no pattern stored realPass is null, and String.equals(null)
		// is false, so every pattern is rejected.
		final String realPass = sp.getString("locusPassword", null);
		LocusPassView locusView = (LocusPassView) findViewById(R.id.locusview);
		locusView.setOnCompleteListener(new LocusPassView.OnCompleteListener() {
			@Override
			public void onComplete(String psw) {
				if (Utils.getMD5(psw).equals(realPass)) {
					finish();
				} else {
					Toast.makeText(LocusUnlockActivity.this,
							Utils.getString(LocusUnlockActivity.this,R.string.wrong_password),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
	}

}
