package com.quanovo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BaseActivity extends Activity {
	/**
	 * Opens the activity of this package whose simple class name is action.
	 */
	public static void slideActivity(Context context, String action) {
		Intent intent = new Intent();
		intent.setClassName(context, BaseActivity.class.getPackage().getName() + "." + action);
		context.startActivity(intent);
	}
}
