/*
 * Each Done tap hashes the typed text with Utils.getMD5 and compares it with the securityPassword
 * saved by SetSecurityPassActivity. A match closes the screen; a mismatch clears the field and
 * shows a toast. Back is ignored, so finish is reached only on a match.
 */
package com.zenvetec.security;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvetec.BaseActivity;
import com.zenvetec.util.Utils;
import com.teltalix.incell.R;

/*use this activity to provide user inputting the security password*/
public class SecurityPassUnlockActivity extends BaseActivity {
	Button doneBtn;
	SharedPreferences sp;
	EditText passwordEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_securitypassword_unlock);
		sp = getSharedPreferences("data", MODE_PRIVATE);
		passwordEt = (EditText) findViewById(R.id.securityinput);
		doneBtn = (Button) findViewById(R.id.done);
		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = passwordEt.getText().toString();
				// The stored value is read again on every tap; when none is stored it is null and
				// no input matches.
				if (Utils.getMD5(password).equals(
						sp.getString("securityPassword", null))) {
					finish();
				} else {
					passwordEt.setText("");
					Toast.makeText(
							SecurityPassUnlockActivity.this,
							Utils.getString(SecurityPassUnlockActivity.this,
									R.string.wrong_password),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {

	}
}
