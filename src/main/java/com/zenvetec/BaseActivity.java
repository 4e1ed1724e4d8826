/*
 * Locks every screen built on it to portrait and shows an unlock screen when the app returns after
 * leaving the foreground. All gated screens share the static flag Utils.isActive. onStop clears it
 * when Utils.isForeground returns false. The next onResume sets it again and opens the pattern
 * unlock screen if useLocusPass is on, or else the password unlock screen if a securityPassword is
 * stored.
 */
package com.zenvetec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.zenvetec.security.LocusUnlockActivity;
import com.zenvetec.security.SecurityPassUnlockActivity;
import com.zenvetec.util.Utils;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!Utils.isActive) {
			// The flag is set before the unlock screen starts, so any resume that follows while it
			// stays true skips the gate.
			Utils.isActive = true;
			SharedPreferences sp = this.getSharedPreferences("data",
					Context.MODE_PRIVATE);
			// The pattern lock wins over the password when both are set up.
			if (sp.getBoolean("useLocusPass", false)) {
				Intent intent = new Intent(BaseActivity.this,
						LocusUnlockActivity.class);
				startActivity(intent);
			} else if (sp.getString("securityPassword", null) != null) {
				Intent intent = new Intent(BaseActivity.this,
						SecurityPassUnlockActivity.class);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!Utils.isForeground(BaseActivity.this)) {
			Utils.isActive = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// returning from the unlock screen keeps the app marked active
		if (1005 == requestCode) {
			Utils.isActive = true;
		}
	}

}
