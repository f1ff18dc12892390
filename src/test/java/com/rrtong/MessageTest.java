/*
 * Tests MessageHelper's message store and its pop-up flow. add() inserts a message whose content
 * is its title plus "!" and returns the new row id, and titles() joins the titles so list order
 * shows in one string. The pop-up test queues today's unread pop messages as dialogs on an
 * activity and clicks through them. It checks that each click marks its message read and follows
 * that message's action.
 */
package com.rrtong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.quanovo.activity.DialogAct;
import com.quanovo.activity.DownloadFileActivity;
import com.quanovo.data.MessageData;
import com.quanovo.helper.DownloadManager;
import com.quanovo.helper.MessageHelper;
import com.quanovo.view.BaseDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class MessageTest extends AppTest {
	private final MessageHelper h = MessageHelper.getInstance();
	private final long now = System.currentTimeMillis();

	private int add(String account, String category, String title, long time, String state, String type,
			String action, String data) {
		MessageData m = new MessageData();
		m.setAccount(account);
		m.setCategory(category);
		m.setTitle(title);
		m.setContent(title + "!");
		m.setTime(time);
		m.setState(state);
		m.setType(type);
		m.setAction(action);
		m.setData(data);
		return h.insert(m);
	}

	private String titles(List<MessageData> list) {
		StringBuilder s = new StringBuilder();
		list.forEach(m -> s.append(m.getTitle()));
		return s.toString();
	}

	/**
	 * Clicks a button on the newest dialog, idles the main looper so the click's posted work runs,
	 * and returns that dialog so its message can be checked.
	 */
	private AlertDialog click(int button) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	@Test
	public void storesCountsMarksReadAndDeletes() {
		// State "0" is unread and "1" is read; the times differ so newest-first order is fixed.
		int a = add("a", "c1", "A", now - 2, "0", "msg", null, null);
		add("a", "c1", "B", now - 1, "1", "msg", null, null);
		add("a", "c2", "C", now, "0", "msg", null, null);
		add("b", "c1", "D", now, "0", "msg", null, null);
		assertEquals(a, h.queryROWID("a", "c1", "A", "A!"));
		// In account a, c1 holds 2 messages, a has 2 unread (A and C) and c1 has 1 (A). The newest
		// message in c1 with limit 1 is B, and a spans 2 categories.
		assertEquals("2 2 1 B 2", h.queryCount("a", "c1") + " " + h.queryUnreadCount("a") + " "
				+ h.queryUnreadCount("a", "c1") + " " + titles(h.queryWithLimit("a", "c1", 1)) + " "
				+ h.queryGroup("a").size());
		// This call marks one row read by id; the next one marks a whole category of an account
		// read.
		h.updateState(a, "1");
		assertEquals(0, h.queryUnreadCount("a", "c1"));
		h.updateState("a", "c2", "1");
		assertEquals("0 1", h.queryUnreadCount("a") + " " + h.queryUnreadCount("b"));
		h.deleteById(a);
		assertEquals("1 B", h.queryCount("a", "c1") + " " + titles(h.queryWithLimit("a", "c1", 9)));
	}

	@Test
	public void popsTodaysUnreadMessagesAsDialogsThatGoOnDownloadOrOpen() throws Exception {
		Files.write(folder.newFile("new.apk").toPath(), new byte[100]);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Only the first three rows qualify: type pop, unread, today and account a. They come back
		// newest first as P, U, O.
		add("a", "c", "P", now, "0", "pop", null, null);
		add("a", "c", "U", now - 1, "0", "pop", "UpdateActivity",
				"http://api.service.example:2011/files/new.apk");
		add("a", "c", "O", now - 2, "0", "pop", "DialogAct", null);
		// Each x breaks one rule: type msg, already read, a day earlier, or another account.
		add("a", "c", "x", now, "0", "msg", null, null);
		add("a", "c", "x", now, "1", "pop", null, null);
		add("a", "c", "x", now - 86400000, "0", "pop", null, null);
		add("b", "c", "x", now, "0", "pop", null, null);
		assertEquals("PUO", titles(h.queryPopUnreadToday("a")));
		Activity act = Robolectric.buildActivity(DialogAct.class).setup().get();
		h.addToDialog("a");
		h.showDialog(act);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(BaseDialog.class, d.getClass());
		assertEquals("知道了", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// Dismissing P marks it read, leaving U and O.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("UO", titles(h.queryPopUnreadToday("a")));
		// The positive click returns the U dialog, which is shown after P closes. Its action
		// starts DownloadFileActivity and a download of new.apk from the data URL.
		assertEquals("U!", shadowOf(click(AlertDialog.BUTTON_POSITIVE)).getMessage().toString());
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(DownloadFileActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(DownloadManager.RESULT_SUCCESS, i.getIntExtra("result", -1));
		File apk = new File(Environment.getExternalStorageDirectory(), "sztoneDownload/new.apk");
		// The 100-byte file on storage shows the download ran.
		waitFor(() -> apk.length() == 100);
		h.showDialog(act);
		// The positive button on O starts DialogAct, its action, and marks it read, so no pop
		// message is left.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(DialogAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", titles(h.queryPopUnreadToday("a")));
	}
}
