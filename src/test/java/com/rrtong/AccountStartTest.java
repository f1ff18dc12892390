/*
 * Checks the account start from beginning to end. On a first start with no saved account,
 * MainActivity registers the phone number set on the telephony shadow and saves the credentials.
 * It then posts one notification whose intent opens DialogAct, which shows those credentials.
 * After UserData.exit, a second start logs in with the saved account and posts no further
 * notification.
 */
package com.rrtong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.quanovo.activity.DialogAct;
import com.quanovo.activity.DotalkApplication;
import com.quanovo.activity.MainActivity;
import com.quanovo.data.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountStartTest extends AppTest {
	@Test
	public void firstStartRegistersAndLaterStartsLogIn() throws Exception {
		Context app = DotalkApplication.appContext;
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13800138000");
		final SharedPreferences prefs = app.getSharedPreferences(MainActivity.PREFERENCES, Context.MODE_PRIVATE);
		Robolectric.buildActivity(MainActivity.class).setup();
		// Registration runs on MainActivity's worker thread, so the test polls until the password
		// is saved before reading it.
		waitFor(() -> prefs.getString("password", null) != null);
		String kcid = prefs.getString("username", null);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals("firstRegist", open.getAction());
		DialogAct dialog = Robolectric.buildActivity(DialogAct.class, open).setup().get();
		String shown = ((TextView) dialog.findViewById(R.id.info)).getText().toString();
		assertTrue(shown, shown.contains(kcid) && shown.contains(prefs.getString("password", null)));

		UserData.getInstance().exit();
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> UserData.getInstance().isLogin);
		assertEquals(kcid, UserData.getInstance().kcid);
		// Still one notification, because the second start took the login path, which posts none.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}
}
