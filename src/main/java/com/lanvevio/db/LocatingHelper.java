package com.lanvevio.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanvevio.objects.LocatingData;
import com.quanovo.activity.DotalkApplication;
import com.quanovo.utils.ContactUtil;
import com.rrtong.R;

import java.io.File;
import java.util.HashMap;

/**
 * The local number-location data: landline area codes from the resources, and the cloud answers
 * cached in SQLite under a mobile number's 7-digit prefix.
 */
public class LocatingHelper {
	private static final String THIS_FILE = "LocatingHelper";
	private static LocatingHelper instance;
	private SQLiteDatabase database;
	private HashMap<String, String> areas = new HashMap<String, String>();

	private LocatingHelper() {
		File dbFile = new File(DotalkApplication.appContext.getFilesDir(), "locating.sqlite");
		database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		database.execSQL("CREATE TABLE IF NOT EXISTS locating (mobile text PRIMARY KEY, city text, areacode text, corp text)");
		for (String item : DotalkApplication.appContext.getResources().getStringArray(R.array.area_codes)) {
			String[] codeCity = item.split(" ");
			areas.put(codeCity[0], codeCity[1]);
		}
	}

	public static LocatingHelper getInstance() {
		if (instance == null) {
			instance = new LocatingHelper();
		}
		return instance;
	}

	/**
	 * The cached location of the 7-digit prefix of the mobile number inside phone, or null.
	 */
	public LocatingData queryFromMobile(String phone) {
		String mobile = getMobile(phone);
		if (mobile == null) {
			return null;
		}
		LocatingData ld = null;
		Cursor c = database.rawQuery("SELECT city, areacode, corp FROM locating WHERE mobile = ?",
				new String[] { mobile.substring(0, 7) });
		if (c.moveToFirst()) {
			ld = new LocatingData();
			ld.setMobile(mobile.substring(0, 7));
			ld.setCity(c.getString(0));
			ld.setAreaCode(c.getString(1));
			ld.setCorp(c.getString(2));
		}
		c.close();
		return ld;
	}

	/**
	 * The city of a landline's area code: 3 digits when the second digit is 1 or 2, else 4.
	 */
	public String queryFromAreaMobile(String phone) {
		if (!isAreaNumber(phone)) {
			return null;
		}
		return areas.get(phone.substring(0, phone.charAt(1) > '2' ? 4 : 3));
	}

	public void insert(LocatingData ld) {
		try {
			ContentValues values = new ContentValues();
			values.put("mobile", ld.getMobile());
			values.put("city", ld.getCity());
			values.put("areacode", ld.getAreaCode());
			values.put("corp", ld.getCorp());
			database.insertWithOnConflict("locating", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			Log.e(THIS_FILE, "insert error:" + e.toString());
		}
	}

	public static boolean isAreaNumber(String number) {
		return number != null && number.matches("0[1-9].*");
	}

	/**
	 * The 11-digit mobile number that ends number, or null.
	 */
	public static String getMobile(String number) {
		return ContactUtil.isMobileNumber(number) ? number.substring(number.length() - 11) : null;
	}
}
