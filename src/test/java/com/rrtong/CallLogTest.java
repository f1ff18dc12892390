/*
 * Exercises CallLogUtil against call-log rows inserted through the provider. It covers grouping
 * rows by cleaned number with the newest group first, every delCallLog variant, reloading, and
 * deleting the latest incoming call. rows() reads the provider's ids in ascending order and
 * groups() lists the phone of each loaded group, so each assertion compares the provider's state
 * with the in-memory list.
 */
package com.rrtong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog.Calls;

import com.quanovo.activity.DotalkApplication;
import com.quanovo.data.CallData;
import com.quanovo.utils.CallLogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class CallLogTest extends AppTest {
	private final Context ctx = DotalkApplication.appContext;
	private final CallLogUtil u = CallLogUtil.getInstance();

	private String rows() {
		List<String> ids = new ArrayList<>();
		try (Cursor c = ctx.getContentResolver().query(Calls.CONTENT_URI, new String[] { "_id" }, null, null, "_id")) {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
			}
		}
		return String.join(",", ids);
	}

	private String groups() {
		return u.getList().stream().map(CallData::getPhone).collect(Collectors.joining(","));
	}

	private CallData g(int i) {
		return u.getList().get(i);
	}

	@Test
	public void deletesARecordAGroupByTypeAndAll() {
		// Rows get ids 1 to 6 in insert order; addCall's arguments are number, date and type.
		addCall("101", 1, 1);
		addCall("101", 2, 2);
		addCall("102", 3, 3);
		addCall("103", 4, 1);
		addCall("104", 5, 2);
		addCall("105", 6, 1);
		u.init(ctx);
		assertEquals("105,104,103,102,101", groups());
		// Group 4 is number 101, and its first record is the newer row, id 2, so only that row is
		// deleted and the group stays.
		u.delCallLog(g(4), g(4).recordList.get(0), ctx);
		assertEquals("1,3,4,5,6", rows());
		assertEquals(5, u.getList().size());
		// The index form removes row 1, the group's last record, and the group with it.
		u.delCallLog(4, g(4).recordList.get(0), ctx);
		assertEquals("3,4,5,6|105,104,103,102", rows() + "|" + groups());
		List<CallData> sel = new ArrayList<>(u.getList());
		// Deleting group 105 (row 6) also removes it from the passed selection, which shrinks from
		// 4 to 3.
		assertTrue(u.delCallLog(sel, g(0), ctx));
		assertEquals("3,4,5|104,103,102|3", rows() + "|" + groups() + "|" + sel.size());
		// A null record deletes the whole group, here 104 (row 5).
		u.delCallLog(g(0), null, ctx);
		assertEquals("3,4|103,102", rows() + "|" + groups());
		// Type 1 deletes row 4 and group 103; row 3, which has type 3, stays.
		assertTrue(u.delCallLog(new ArrayList<>(Arrays.asList(g(0))), 1, ctx));
		assertEquals("3|102", rows() + "|" + groups());
		// A null list with type 0 deletes every row.
		assertTrue(u.delCallLog(null, 0, ctx));
		assertEquals("|", rows() + "|" + groups());
	}

	@Test
	public void groupsByFilteredNumberNewestFirstNamedByOldestRow() {
		addCall("+86 138-0013-8000", 1, 1);
		addCall("13900139000", 2, 3);
		addCall("13800138000", 3, 2);
		// The test expects this one-digit number to form no group.
		addCall("8", 4, 1);
		ContentValues v = new ContentValues();
		v.put(Calls.CACHED_NAME, "张三");
		// Sets the cached name on rows 1 and 3 only; the merged group takes its name from its
		// oldest row, row 1, while group 139 has no name.
		ctx.getContentResolver().update(Calls.CONTENT_URI, v, "date < 4 and date != 2", null);
		u.init(ctx);
		assertEquals("13800138000,13900139000", groups());
		assertEquals("张三|3,1|未命名", g(0).name + "|" + g(0).recordList.get(0).time + ","
				+ g(0).recordList.get(1).time + "|" + g(1).name);
	}

	@Test
	public void missedTypeAlsoDeletesType4OtherTypesOnlyTheirOwn() {
		for (int t = 1; t <= 4; t++) {
			addCall("10" + t, t, t);
		}
		// Type 2 removes only row 2; type 3 (Calls.MISSED_TYPE) removes rows 3 and 4.
		u.delCallLog(new ArrayList<>(), 2, ctx);
		assertEquals("1,3,4", rows());
		u.delCallLog(new ArrayList<>(), 3, ctx);
		assertEquals("1", rows());
	}

	@Test
	public void cloudLookupGoesOnWhenAGroupIsDeletedMeanwhile() throws Exception {
		addCall("13800138000", 1, 1);
		addCall("13902101234", 2, 1);
		u.update(ctx);
		CallData shanghai = g(0), beijing = g(1);
		waitFor(() -> "上海".equals(shanghai.area));
		// The first group is deleted while area lookups are still running, and the second group
		// must still receive its area.
		u.delCallLog(shanghai, null, ctx);
		waitFor(() -> "北京".equals(beijing.area));
	}

	@Test
	public void updateReloadsOnlyWhenTheRowCountChanged() {
		addCall("101", 1, 1);
		u.update(ctx);
		assertEquals("101", groups());
		ContentValues v = new ContentValues();
		v.put(Calls.NUMBER, "102");
		// Changes the number in place without changing the row count, so update keeps the old
		// list.
		ctx.getContentResolver().update(Calls.CONTENT_URI, v, null, null);
		u.update(ctx);
		assertEquals("101", groups());
		addCall("103", 2, 1);
		// One more row makes update reload, and the reload also picks up the changed 102.
		u.update(ctx);
		assertEquals("103,102", groups());
	}

	@Test
	public void clearRecvCallDeletesTheNewestIncomingRowOfThatNumberOnly() {
		addCall("101", 1, 1);
		addCall("102", 2, 1);
		addCall("101", 3, 2);
		// The test expects only the newest incoming row to count. That row is row 2 (102): 101 and
		// +86102 do not match it exactly, so nothing is deleted. 102 then deletes row 2, after
		// which row 1 is the newest incoming row, and 101 deletes it.
		u.clearRecvCall("101");
		assertEquals("1,2,3", rows());
		u.clearRecvCall("+86102");
		assertEquals("1,2,3", rows());
		u.clearRecvCall("102");
		assertEquals("1,3", rows());
		u.clearRecvCall("101");
		assertEquals("3", rows());
	}
}
