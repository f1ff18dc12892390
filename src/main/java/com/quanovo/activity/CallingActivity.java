/*
 * Shows "calling" with the number from the "phone" extra, then works on a background thread. There
 * it asks the server to place the call and writes a call-log entry, named after the matching
 * contact if there is one. Finally it posts the server's "reason" text back to the info view on
 * the UI thread.
 */
package com.quanovo.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.lanvevio.request.HttpRequest;
import com.quanovo.data.ContactData;
import com.quanovo.data.UserData;
import com.quanovo.utils.CallLogUtil;
import com.quanovo.utils.ContactUtil;
import com.rrtong.R;

import java.util.HashMap;

/**
 * Asks the server to call the number of the "phone" extra, writes the call log and shows the
 * server's answer.
 */
public class CallingActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		final String phone = getIntent().getStringExtra("phone");
		((TextView) findViewById(R.id.title)).setText(getString(R.string.calling, phone));
		final TextView info = findViewById(R.id.info);
		new Thread() {
			@Override
			public void run() {
				UserData ud = UserData.getInstance();
				final HashMap<String, Object> answer = HttpRequest.call(CallingActivity.this,
						ud.kcid, ud.password, phone, null);
				ContactData cd = ContactUtil.getInstance().getContactData(phone);
				CallLogUtil.insertCallLog(phone, cd == null ? null : cd.name);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// When the answer has no "reason" key, the generic call_failed string is
						// shown instead.
						Object reason = answer.get("reason");
						info.setText(reason != null ? reason.toString() : getString(R.string.call_failed));
					}
				});
			}
		}.start();
	}
}
