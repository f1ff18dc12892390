/*
 * Publishes the application context in appContext for static helpers and initializes MessageHelper
 * once when the process starts.
 */
package com.quanovo.activity;

import android.app.Application;
import android.content.Context;

import com.quanovo.helper.MessageHelper;

public class DotalkApplication extends Application {
	public static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		MessageHelper.getInstance().init(this);
	}
}
