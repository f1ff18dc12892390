/*
 * Drives an outgoing call from end to end. It registers an account with the AccountServer over
 * HTTP and stores its kcid and password under the username and password preferences. It then adds
 * one contact, taps that contact's call button on the main screen, and opens the calling screen
 * from the resulting intent. The test expects the number to arrive with its separators removed,
 * and a call-log row to record the number, the contact name and the outgoing type.
 */
package com.rrtong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevio.request.HttpRequest;
import com.quanovo.activity.CallingActivity;
import com.quanovo.activity.DotalkApplication;
import com.quanovo.activity.MainActivity;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CallTest extends AppTest {
	@Test
	public void callButtonAsksTheServerToCallAndWritesTheCallLog() throws Exception {
		Context app = DotalkApplication.appContext;
		HashMap<String, Object> account = HttpRequest.register(app, "13300000001");
		app.getSharedPreferences(MainActivity.PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString("username", account.get("kcid").toString())
				.putString("password", account.get("password").toString()).commit();
		addContact("张三", "138-0013-8000", "ZHANG 张 SAN 三");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.contact_list);
		// The contact's row is the third item, after two leading entries, once loading on a
		// background thread has finished.
		waitFor(() -> list.getAdapter().getCount() == 3);
		list.getAdapter().getView(2, null, list).findViewById(R.id.callItem).performClick();
		Intent calling = shadowOf(main).getNextStartedActivity();
		assertEquals(CallingActivity.class.getName(), calling.getComponent().getClassName());
		assertEquals("13800138000", calling.getStringExtra("phone"));
		CallingActivity screen = Robolectric.buildActivity(CallingActivity.class, calling).setup().get();
		TextView info = (TextView) screen.findViewById(R.id.info);
		// The info text is filled in asynchronously, so the test polls until it is non-empty.
		waitFor(() -> info.getText().length() > 0);
		assertTrue(info.getText().toString(), info.getText().toString().contains("13800138000"));
		Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { "number", "name", "type" }, null, null, null);
		// Only one call row exists, so the first row is the call just placed.
		assertTrue(c.moveToFirst());
		assertEquals("13800138000", c.getString(0));
		assertEquals("张三", c.getString(1));
		assertEquals(CallLog.Calls.OUTGOING_TYPE, c.getInt(2));
		c.close();
	}
}
