/*
 * The main screen, with a contact list that the search field swaps for filtered results, a
 * call-log list, and the account start. The receiver refreshes the adapters when contact or
 * call-log update broadcasts arrive. onResume asks the loaders to reload and shows pending
 * messages. startAccount runs on a background thread at each creation: it logs in with saved
 * credentials, or it auto-registers the phone, saves the answer and posts a notification.
 */
package com.quanovo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvevio.request.HttpRequest;
import com.quanovo.adapter.CallLogAdapter;
import com.quanovo.adapter.ContactsAdapter;
import com.quanovo.adapter.FilterAdapter;
import com.quanovo.data.ContactData;
import com.quanovo.data.UserData;
import com.quanovo.helper.MessageHelper;
import com.quanovo.helper.NotifiManager;
import com.quanovo.utils.CallLogUtil;
import com.quanovo.utils.ContactUtil;
import com.rrtong.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The start: contacts with a search field, the call log, and the account (login, or
 * auto-registration on the first run).
 */
public class MainActivity extends BaseActivity {
	/**
	 * The preferences file that holds "username" and "password"; DialogAct reads the same file.
	 */
	public static final String PREFERENCES = "cn.tallk.preferences.default";
	private ListView contactList;
	private ContactsAdapter contactsAdapter;
	private FilterAdapter filterAdapter;
	private CallLogAdapter callLogAdapter;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both call-log actions end in "calllog.update"; the two contact actions fall through
			// and refresh both the contact adapter and the filter adapter.
			if (intent.getAction().endsWith("calllog.update")) {
				callLogAdapter.setListData(CallLogUtil.getInstance().getList());
				return;
			}
			contactsAdapter.setListData(contacts());
			contactsAdapter.notifyDataSetChanged();
			filterAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		contactList = findViewById(R.id.contact_list);
		contactsAdapter = new ContactsAdapter(this, null);
		contactsAdapter.setListData(contacts());
		filterAdapter = new FilterAdapter(this);
		callLogAdapter = new CallLogAdapter(this);
		contactList.setAdapter(contactsAdapter);
		((ListView) findViewById(R.id.call_log_list)).setAdapter(callLogAdapter);
		((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				search(s.toString());
			}
		});
		IntentFilter filter = new IntentFilter("cn.tallk.contact.update");
		filter.addAction("cn.tallk.locating.contact.update");
		filter.addAction("cn.tallk.calllog.update");
		filter.addAction("cn.tallk.locating.calllog.update");
		registerReceiver(receiver, filter);
		startAccount();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads contacts and the call log every time the screen comes to the front, not just
		// when it is first created.
		ContactUtil.getInstance().updateContact(this);
		CallLogUtil.getInstance().update(this);
		MessageHelper.getInstance().addToDialog(UserData.getInstance().kcid);
		MessageHelper.getInstance().showDialog(this);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void search(String text) {
		// An empty query restores the full contact adapter instead of filtering.
		if (text.length() == 0) {
			contactList.setAdapter(contactsAdapter);
			return;
		}
		// p finds the text anywhere in the target, ignoring case. ps is case-sensitive and needs
		// the uppercased text at the start of the target. Pattern.quote keeps characters such as
		// "+" or "(" literal. Typing "zs" builds ps from "ZS" anchored with "^".
		Pattern p = Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE);
		Pattern ps = Pattern.compile("^" + Pattern.quote(text.toUpperCase()));
		List<ContactData> found = new ArrayList<ContactData>();
		for (ContactData cd : contacts()) {
			if (cd.matchContact(p, ps)) {
				found.add(cd);
			}
		}
		filterAdapter.setListData(found);
		filterAdapter.notifyDataSetChanged();
		contactList.setAdapter(filterAdapter);
	}

	/** A copy of the loaded contacts, which ContactUtil refills on its own thread. */
	private static List<ContactData> contacts() {
		List<ContactData> all = ContactUtil.getInstance().list;
		// The copy is made while holding the list's monitor, so callers can iterate it without the
		// lock; this only keeps out writers that synchronize on the same list.
		synchronized (all) {
			return new ArrayList<ContactData>(all);
		}
	}

	/**
	 * Logs in with the saved account; with none saved, registers this phone and saves the answer.
	 */
	private void startAccount() {
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		final UserData ud = UserData.getInstance();
		ud.kcid = prefs.getString("username", null);
		ud.password = prefs.getString("password", null);
		// Read on the main thread before the worker starts; it may be null and is passed to
		// autoRegister as it is.
		final String phone = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getLine1Number();
		new Thread() {
			@Override
			public void run() {
				// Logging in needs both saved values; if either is missing, the phone is
				// registered anew. A failed login sets isLogin false and does not fall back to
				// registering.
				if (ud.kcid != null && ud.password != null) {
					ud.isLogin = isSuccess(HttpRequest.login(MainActivity.this, ud.kcid, ud.password));
					return;
				}
				HashMap<String, Object> answer = HttpRequest.autoRegister(MainActivity.this, phone);
				if (isSuccess(answer)) {
					ud.phone = phone;
					ud.kcid = answer.get("kcid").toString();
					ud.password = answer.get("password").toString();
					ud.isLogin = true;
					// commit writes before it returns, which here happens on the worker thread,
					// not the UI thread.
					prefs.edit().putString("username", ud.kcid).putString("password", ud.password).commit();
					NotifiManager.createNotific();
				}
			}
		}.start();
	}

	private static boolean isSuccess(HashMap<String, Object> answer) {
		// String.valueOf makes both an Integer 0 and the string "0" count as success; a missing
		// "result" becomes "null" and fails.
		return "0".equals(String.valueOf(answer.get("result")));
	}
}
