/*
 * Lets the user type feedback and send it with HttpPost.postFeedback, keeping an unsent draft in
 * the IApplication object between visits. onCreate restores app.feedback into the text field. The
 * text watcher keeps Submit in step with whether the field is empty. onStop saves or drops the
 * draft depending on isDone.
 */
package com.zenvetec;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenvetec.network.HttpPost;
import com.zenvetec.util.IApplication;
import com.teltalix.incell.R;

public class FeedbackActivity extends BaseActivity implements
		View.OnClickListener {
	EditText feedbackEdt;
	Button submitBtn;
	View backBtn;
	IApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		app = (IApplication) getApplication();
		feedbackEdt = (EditText) this.findViewById(R.id.feedback);
		submitBtn = (Button) this.findViewById(R.id.submit);
		backBtn = this.findViewById(R.id.back);
		submitBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		submitBtn.setEnabled(false);

		feedbackEdt.addTextChangedListener(new TextWatcher() {
			// Holds whether the field was empty just before the current edit; beforeTextChanged
			// fills it before onTextChanged reads it.
			boolean isBeforeEmpty = false;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.toString().equals("")) {
					submitBtn.setEnabled(false);
				} else {
					// Submit is turned on only when text goes from empty to non-empty. For
					// example, restoring a draft with setText further down goes from "" to text,
					// so Submit comes on because the watcher is already attached.
					if (isBeforeEmpty) {
						submitBtn.setEnabled(true);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				isBeforeEmpty = s.toString().equals("");
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		if (app.feedback != null) {
			feedbackEdt.setText(app.feedback);
		}
	}

	/**
	 * Set once on submit and never reset, so after a submit this instance drops the draft in
	 * onStop even if the text was edited later.
	 */
	boolean isDone = false;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			app.feedback = null;
			isDone = true;
			HttpPost.postFeedback(this, feedbackEdt.getText().toString());
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only a non-empty, unsubmitted text is kept as a draft; an emptied one clears it.
		if (!isDone && !feedbackEdt.getText().toString().equals("")) {
			app.feedback = feedbackEdt.getText().toString();
		} else {
			app.feedback = null;
		}
	}
}
