/*
 * Keeps a process-wide, in-memory grouping of the system call log by filtered phone number, kept
 * in callList with the newest call first. init rebuilds it from the provider and broadcasts an
 * update. update reloads only when the provider's row count has changed, then fills in each
 * group's area: first from the local lookup table, then from network lookups on a background
 * thread that broadcasts progress. The delete methods remove groups or records from callList and
 * the matching rows from the provider. clearRecvCall removes the newest incoming call if its
 * number matches.
 */
package com.quanovo.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Log;

import com.lanvevio.db.LocatingHelper;
import com.lanvevio.objects.LocatingData;
import com.lanvevio.request.HttpRequest;
import com.quanovo.activity.DotalkApplication;
import com.quanovo.data.CallData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallLogUtil {

	private static final String THIS_FILE = "CallLogUtil";

	/**
	 * Maps a filtered number to its group. It is rebuilt together with callList on every init.
	 */
	private Map<String, CallData> map = new HashMap<String, CallData>();

	/**
	 * Newest group first. getList hands out this live list, which the cloud thread also reads.
	 */
	private List<CallData> callList = new ArrayList<CallData>();

	/**
	 * Provider row count seen by the last change check. Starting at 0 means the first update with
	 * any calls loads the log. Only the count is compared.
	 */
	private int maxCount;

	public static final String UNKNOWN_NAME = "未命名";

	private static CallLogUtil instance = null;

	private CallLogUtil() {
	}

	/**
	 * Created lazily on first use. After setNewInstance, the next call builds a fresh, empty
	 * instance.
	 */
	public static CallLogUtil getInstance() {
		if (instance == null) {
			instance = new CallLogUtil();
		}
		return instance;
	}

	public static void setNewInstance() {
		instance = null;
	}

	public void init(Context context) {
		Log.d(THIS_FILE, "Call Log init .........>");

		Cursor cursor = null;
		try {
			map.clear();
			callList.clear();
			String[] projection = { CallLog.Calls._ID, CallLog.Calls.NUMBER,
					CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME,
					CallLog.Calls.TYPE };
			String selection = null;
			String[] selectionArgs = null;
			// Ascending order lets each later call move its group to the front. For example, A at
			// t1, B at t2, A at t3 leaves [A, B].
			String sortOrder = CallLog.Calls.DATE + " ASC ";
			cursor = context.getContentResolver().query(
					CallLog.Calls.CONTENT_URI, projection, selection,
					selectionArgs, sortOrder);
			while (cursor.moveToNext()) {
				int callId = cursor.getInt(0);
				String phone = cursor.getString(1);
				phone = ContactUtil.filterNumber(phone);
				// Numbers with fewer than two characters after filtering are skipped.
				if (phone.length() < 2) {
					continue;
				}
				long date = cursor.getLong(2);
				String name = cursor.getString(3);
				int type = cursor.getInt(4);

				CallData cData = map.get(phone);
				if (cData == null) {
					cData = new CallData();
					// The name and _id come from the oldest row for the number. An empty or null
					// cached name becomes UNKNOWN_NAME.
					if (name == null || name.length() == 0) {
						name = UNKNOWN_NAME;
					}
					cData.name = name;
					cData.setPhone(phone);
					cData._id = callId;
					callList.add(0, cData);
					map.put(phone, cData);
				}
				cData.addRecord(callId, type, date);
				// Removing and then re-adding at index 0 moves an existing group to the front. A
				// new group ends up there either way.
				callList.remove(cData);
				callList.add(0, cData);
			}
			Log.d(THIS_FILE, "query call log count:" + callList.size());
		} catch (Exception e) {
			Log.e(THIS_FILE, "init exception:" + e.toString());
		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}
		// The broadcast is sent even when the query failed, so listeners always reread the list.
		Intent intent = new Intent("cn.tallk.calllog.update");
		context.sendBroadcast(intent);

	}

	public void update(Context context) {
		if (isCallLogHasChanged()) {
			Log.d(THIS_FILE, "Call Log update .........>");
			init(context);
			refreshLocationWithLocal(context);
			refreshLocationWithCloud(context);
		}
	}

	public synchronized List<CallData> getList() {
		return callList;
	}

	/**
	 * Groups already marked located are skipped. For mobile numbers the flag is set only on a
	 * table hit, so a miss is left for the cloud pass. Area-code numbers are flagged whatever the
	 * lookup returns.
	 */
	public void refreshLocationWithLocal(Context context) {
		Log.d(THIS_FILE, "Call Log refreshLocationWithLocal .........>");
		for (CallData cd : callList) {
			if (cd.isQueryLocation) {
				continue;
			}
			String mobile = LocatingHelper.getMobile(cd.getPhone());
			if (mobile != null) {
				LocatingData ld = LocatingHelper.getInstance().queryFromMobile(
						mobile);
				if (ld != null) {
					cd.isQueryLocation = true;
					cd.area = ld.getCity();
				}
			} else if (LocatingHelper.isAreaNumber(cd.getPhone())) {
				cd.isQueryLocation = true;
				cd.area = LocatingHelper.getInstance().queryFromAreaMobile(
						cd.getPhone());
			}
		}
	}

	/**
	 * Runs on its own thread over a copy of the shared callList, with one request per mobile group
	 * not yet located.
	 */
	public void refreshLocationWithCloud(final Context context) {
		Log.d(THIS_FILE, "Call Log refreshLocationWithCloud .........>");
		new Thread() {
			@Override
			public void run() {
				try {
					int count = 0;
					// Iterating a copy lets init and the delete methods change callList while this
					// thread runs.
					for (CallData cd : new ArrayList<CallData>(callList)) {
						if (cd.isQueryLocation) {
							continue;
						}
						String mobile = LocatingHelper
								.getMobile(cd.getPhone());
						if (mobile != null) {
							++count;
							long lastTime = System.currentTimeMillis();
							// The flag is set before the request, so a failed lookup is not
							// retried in later passes.
							cd.isQueryLocation = true;
							LocatingData ld = HttpRequest.getLocating(context,
									mobile);
							if (ld != null) {
								// Only the first seven characters are kept as the cached key in
								// the local table.
								ld.setMobile(mobile.substring(0, 7));
								cd.area = ld.getCity();
								LocatingHelper.getInstance().insert(ld);
							}
							long subtractTime = System.currentTimeMillis()
									- lastTime;
							// Paces requests to at least one second each. For example, a request
							// taking 300 ms is followed by a 700 ms sleep.
							long sleepTime = 1000 - subtractTime;
							if (sleepTime > 0) {
								sleep(sleepTime);
							}
						}
						// This test runs for every unlocated group. Groups that made no request
						// therefore also trigger a broadcast while count sits on a multiple of
						// ten, including zero.
						if (count % 10 == 0) {
							Intent intent = new Intent(
									"cn.tallk.locating.calllog.update");
							context.sendBroadcast(intent);
						}
					}
					Intent intent = new Intent(
							"cn.tallk.locating.calllog.update");
					context.sendBroadcast(intent);
				} catch (Exception e) {
					Log.d(THIS_FILE,
							"Call Log refreshLocationWithCloud .Exception = "
									+ e.toString());
				}
			}
		}.start();

	}

	/**
	 * Writes an outgoing entry (type 2) with duration 1 and the current time, marked new. It uses
	 * the application context so no caller Context is needed. Locking the URI object serializes
	 * inserts within the process.
	 */
	public static void insertCallLog(String phonenumber, String name) {
		try {
			Log.i(THIS_FILE, "insertCallLog:" + phonenumber);
			synchronized (android.provider.CallLog.Calls.CONTENT_URI) {
				ContentResolver cr = DotalkApplication.appContext
						.getContentResolver();
				ContentValues v = new ContentValues();
				v.put(android.provider.CallLog.Calls.NUMBER, phonenumber);
				v.put(android.provider.CallLog.Calls.CACHED_NAME, name);
				v.put(android.provider.CallLog.Calls.DATE, System
						.currentTimeMillis());
				v.put(android.provider.CallLog.Calls.DURATION, "1");
				v.put(android.provider.CallLog.Calls.TYPE, "2");
				v.put(android.provider.CallLog.Calls.NEW, "1");
				cr.insert(android.provider.CallLog.Calls.CONTENT_URI, v);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "-----insertCallLog Exception:" + e.getMessage());
		}
	}

	/**
	 * Clears the group's records, drops it from the cache and the caller's list, and deletes every
	 * provider row with its number. It returns false when cd is null or an exception occurs.
	 */
	public boolean delCallLog(List<CallData> listdel, CallData cd,
			Context context) {
		boolean rs = false;
		try {
			if (cd != null) {
				cd.recordList.clear();
				callList.remove(cd);
				if (listdel != null) {
					listdel.remove(cd);
				}
				ContentResolver cr = context.getContentResolver();
				cr.delete(CallLog.Calls.CONTENT_URI,
						CallLog.Calls.NUMBER + " = ?",
						new String[] { cd.getPhone() });
				Log.d(THIS_FILE, "delCallLog CallData:" + cd.getPhone());
				rs = true;
			}
		} catch (Exception e) {
			Log.e(THIS_FILE,
					"delCallLog (" + cd.getPhone() + ") exception:"
							+ e.toString());
		}
		return rs;
	}
	/**
	 * With a list, it removes those groups, empties the list and deletes provider rows by type.
	 * The missed type deletes types 3 and 4, and any other type becomes "type = N". A null list
	 * wipes both the cache and the whole provider log.
	 */
	public boolean delCallLog(List<CallData> list, int type, Context context) {
		boolean rs = false;
		try {
			ContentResolver cr = context.getContentResolver();
			if (list != null) {
				for (CallData cd : list) {
					callList.remove(cd);
				}
				list.clear();
				int count = cr.delete(CallLog.Calls.CONTENT_URI,
						(type == CallLog.Calls.MISSED_TYPE ? android.provider.CallLog.Calls.TYPE
								+ " =3 or "
								+ android.provider.CallLog.Calls.TYPE + " = 4"
								: android.provider.CallLog.Calls.TYPE + " = "
										+ type), null);
				Log.d(THIS_FILE, "delCallLog_allByType=" + count + ";type="
						+ type);
			} else {
				callList.clear();
				int count = cr.delete(CallLog.Calls.CONTENT_URI, null, null);
				Log.d(THIS_FILE, "delCallLog_all=" + count);
			}
			rs = true;
		} catch (Exception e) {
			Log.e(THIS_FILE, "delCallLog type(" + type + ") exception:"
					+ e.toString());
		}
		return rs;
	}

	/**
	 * groupPosition indexes callList, so it must match the list the caller shows.
	 */
	public void delCallLog(int groupPosition, CallData.Record rd, Context ctx) {
		CallData cd = callList.get(groupPosition);
		delCallLog(cd, rd, ctx);
	}

	/**
	 * With a record, it deletes the single provider row whose id removeRecord returns, and drops
	 * the group once it has no records. Without one, it deletes the whole group by number.
	 */
	public void delCallLog(CallData cd, CallData.Record rd, Context ctx) {
		try {
			ContentResolver cr = ctx.getContentResolver();
			if (rd != null) {
				int id = cd.removeRecord(rd);
				if (cd.getRecordCount() == 0) {
					callList.remove(cd);
				}
				int rows = cr.delete(CallLog.Calls.CONTENT_URI,
						CallLog.Calls._ID + " = ?",
						new String[] { id 	+ "" });
				Log.d(THIS_FILE, "delCallLog id = " + rd.id + ", rows = "
						+ rows);
			} else {
				cd.recordList.clear();
				callList.remove(cd);
				int rows = cr.delete(CallLog.Calls.CONTENT_URI,
						CallLog.Calls.NUMBER + " = ?",
						new String[] { cd.getPhone() });
				Log.d(THIS_FILE, "delCallLog group phone = " + cd.getPhone()
						+ " rows = " + rows);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE,
					"delCallLog Record(" + cd.getPhone() + ") exception:"
							+ e.toString());
		}
	}

	/**
	 * Returns true and stores the new count when it differs from maxCount. Otherwise it returns
	 * false.
	 */
	private boolean isCallLogHasChanged() {
		boolean hasChanged = true;
		int count = getCallLogCount();
		boolean isSame = (count == maxCount);
		Log.d(THIS_FILE, "isCallLogHasChanged:" + isSame);
		if (count != maxCount) {
			maxCount = count;
		} else {
			hasChanged = false;
		}
		return hasChanged;
	}

	/**
	 * Returns 0 when the query fails.
	 */
	private int getCallLogCount() {
		int rs = 0;
		Cursor cursor = null;
		try {
			ContentResolver cr = DotalkApplication.appContext
					.getContentResolver();
			cursor = cr.query(CallLog.Calls.CONTENT_URI,
					new String[] { CallLog.Calls._ID }, null, null, null);
			rs = cursor.getCount();
		} catch (Exception e) {
			Log.e(THIS_FILE, "getCallLogCount exception:" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return rs;
	}

	/**
	 * Acts only on numbers longer than two characters. The delete matches both id and number, so
	 * only that single newest incoming row goes.
	 */
	public synchronized void clearRecvCall(String incomingNumber) {
		try {
			if (incomingNumber != null && incomingNumber.length() > 2) {
				int id = getRecvCallId(incomingNumber);
				if (id != -1) {
					ContentResolver cr = DotalkApplication.appContext
							.getContentResolver();
					int rows = cr.delete(CallLog.Calls.CONTENT_URI,
							CallLog.Calls._ID + " = ? and "
									+ CallLog.Calls.NUMBER + " = ?", new String[] {
									id + "", incomingNumber });
					Log.d(THIS_FILE, "-----clearRecvCall success=" + rows + ":"
							+ incomingNumber);
				}
				Log.i(THIS_FILE, "clearRecvCall id = " + id);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "Exception_clearRecvCall =" + e.getMessage());
		}
	}

	/**
	 * Looks at the newest incoming call only. It returns that call's id when its number equals
	 * incomingNumber exactly, and -1 otherwise, when there is no incoming call, or on error.
	 */
	private int getRecvCallId(String incomingNumber) {
		int rs = -1;
		Cursor cursor = null;
		try {
			ContentResolver cr = DotalkApplication.appContext
					.getContentResolver();
			String[] projection = { CallLog.Calls._ID, CallLog.Calls.NUMBER };
			cursor = cr.query(CallLog.Calls.CONTENT_URI, projection,
					CallLog.Calls.TYPE + " = ?",
					new String[] { CallLog.Calls.INCOMING_TYPE + "" },
					CallLog.Calls.DATE + " DESC");
			if (cursor.moveToFirst()) {
				rs = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID));
				String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
				if (!number.equals(incomingNumber)) {
					rs = -1;
				}
				Log.d(THIS_FILE, "getRecvCallId = " + rs + " number = "
						+ number);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "Exception_getRecvCallId =" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return rs;
	}
}
