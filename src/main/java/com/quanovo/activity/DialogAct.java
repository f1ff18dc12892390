/*
 * Shows the saved account name and password, filled into the account_info string; a value that was
 * never saved shows as an empty string.
 */
package com.quanovo.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.rrtong.R;

/**
 * Opened from the registration notification: shows the saved account and password.
 */
public class DialogAct extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		// Must be the same preferences file that MainActivity.startAccount writes the credentials
		// to.
		SharedPreferences prefs = getSharedPreferences(MainActivity.PREFERENCES, MODE_PRIVATE);
		((TextView) findViewById(R.id.title)).setText(R.string.app_name);
		((TextView) findViewById(R.id.info)).setText(getString(R.string.account_info,
				prefs.getString("username", ""), prefs.getString("password", "")));
	}
}
