/*
 * Saves a new security password that is typed twice. When both fields are equal, Utils.getMD5 of
 * the text is committed as securityPassword and the screen closes. That is the value
 * SecurityPassUnlockActivity compares against and IFragment turns into its decryption key. Unequal
 * fields bring up a dialog and leave the screen open with the text as typed. Back is ignored.
 */
package com.zenvetec.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenvetec.util.Utils;
import com.teltalix.incell.R;

public class SetSecurityPassActivity extends Activity {
	Button doneBtn;
	EditText password;
	EditText password_confirm;
	SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setsecuritypassword);
		doneBtn = (Button) findViewById(R.id.done);
		password = (EditText) findViewById(R.id.securtiypasswordinput);
		password_confirm = (EditText) findViewById(R.id.securtiypasswordconfirm);
		sp = getSharedPreferences("data", MODE_PRIVATE);
		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pass = password.getText().toString();
				String passconfirm = password_confirm.getText().toString();
				// Equality is the only check, so two empty fields also match and an empty password
				// is saved in hashed form.
				if (pass.equals(passconfirm)) {
					sp.edit()
							.putString("securityPassword", Utils.getMD5(pass))
							.commit();
					finish();
				} else {
					new AlertDialog.Builder(SetSecurityPassActivity.this)
							.setMessage(
									Utils.getString(
											SetSecurityPassActivity.this,
											R.string.passwordconflict))
							.setPositiveButton(
									Utils.getString(
											SetSecurityPassActivity.this,
											R.string.confirm), null).show();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
	}
}
