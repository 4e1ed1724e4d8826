/*
 * Activity that runs only the base onCreate and sets no content view.
 */
package com.zenvetec.webapp;

import android.app.Activity;
import android.os.Bundle;

public class WebBrowser extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
