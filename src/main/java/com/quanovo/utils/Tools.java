package com.quanovo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quanovo.activity.DotalkApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Tools {

	/**
	 * The call log's time: today "HH:mm", yesterday "昨天 HH:mm", earlier the date, with the time
	 * too when withTime is set.
	 */
	public static String prettyDateFormat(long time, boolean withTime) {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		long startOfToday = today.getTimeInMillis();
		today.add(Calendar.DAY_OF_MONTH, -1);
		Date date = new Date(time);
		if (time >= startOfToday) {
			return Date2String(date, "HH:mm");
		} else if (time >= today.getTimeInMillis()) {
			return "昨天 " + Date2String(date, "HH:mm");
		}
		return Date2String(date, withTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd");
	}

	/**
	 * A readable size: bytes below 1K, then K, then M.
	 */
	public static String getSizeString(int size) {
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return String.format("%.1fK", size / 1024f);
		}
		return String.format("%.1fM", size / (1024f * 1024f));
	}

	public static String Date2String(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}

	/**
	 * Null when text does not fit the format.
	 */
	public static Date dateParse(String text, String format) {
		try {
			return new SimpleDateFormat(format).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) DotalkApplication.appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
