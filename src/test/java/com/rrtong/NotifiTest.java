/*
 * Checks NotifiManager against the shadow notification manager. It covers showing notifications by
 * id with a content intent and a custom view, cancelling one, posting the registration
 * notification, and cancelling them all.
 */
package com.rrtong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quanovo.activity.DialogAct;
import com.quanovo.activity.DotalkApplication;
import com.quanovo.activity.MainActivity;
import com.quanovo.helper.NotifiManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotifiTest extends AppTest {
	@Test
	public void showsCancelsAndRegisters() {
		Context c = DotalkApplication.appContext;
		ShadowNotificationManager nm = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE));
		Intent open = new Intent(c, MainActivity.class);
		// Ids 5 and 6 remain separate notifications.
		NotifiManager.show(c, open, "新消息", "余额不足", 5);
		NotifiManager.show(c, open, "b", "b", 6);
		Notification n = nm.getNotification(5);
		assertEquals(open.getComponent(), shadowOf(n.contentIntent).getSavedIntent().getComponent());
		View v = n.contentView.apply(c, new FrameLayout(c));
		// The custom view shows the title and text passed to show.
		assertEquals("新消息", ((TextView) v.findViewById(R.id.tvName)).getText().toString());
		assertEquals("余额不足", ((TextView) v.findViewById(R.id.tvinfo)).getText().toString());
		NotifiManager.cancel(c, 5);
		assertNull(nm.getNotification(5));
		NotifiManager.createNotific();
		// After 5 is cancelled, notification 6 and the registration notification at id 0 remain.
		assertEquals(2, nm.size());
		Intent regist = shadowOf(nm.getNotification(0).contentIntent).getSavedIntent();
		// The registration notification opens DialogAct with the action firstRegist.
		assertEquals("firstRegist", regist.getAction());
		assertEquals(DialogAct.class.getName(), regist.getComponent().getClassName());
		NotifiManager.cancelAll(c);
		assertEquals(0, nm.size());
	}
}
