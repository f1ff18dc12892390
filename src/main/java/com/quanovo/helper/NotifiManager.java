/*
 * Static helpers that post and clear status-bar notifications built on the autoregist_nitification
 * layout, which shows a title line and an info line. createNotific posts the fixed registration
 * notice that opens DialogAct with action firstRegist. show posts caller-supplied text and intent
 * under a caller-chosen id. cancel and cancelAll remove notifications.
 */
package com.quanovo.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import com.quanovo.activity.DialogAct;
import com.quanovo.activity.DotalkApplication;
import com.rrtong.R;

public class NotifiManager {
	public static final int ID_SIGNID = 0x7fffffff,
			ID_NOTICE = 12313;

	public static void createNotific() {
		NotificationManager notificationManager = (NotificationManager) DotalkApplication.appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notifyIntent = new Intent(DotalkApplication.appContext,
				DialogAct.class);
		notifyIntent.setAction("firstRegist");
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent appIntent = PendingIntent.getActivity(
				DotalkApplication.appContext, 0, notifyIntent, 0);
		Notification notification = new Notification();
		notification.icon = R.drawable.icon;
		String text = DotalkApplication.appContext.getResources().getString(
				com.lanvevio.R.string.app_name);
		notification.tickerText = "欢迎使用" + text;
		if (notification.contentView == null) {
			notification.contentView = new RemoteViews(
					DotalkApplication.appContext.getPackageName(),
					R.layout.autoregist_nitification);
		}
		notification.contentView.setTextViewText(R.id.tvName, "欢迎使用" + text);
		notification.contentView.setTextViewText(R.id.tvinfo,
				"注册成功！点击查看你的账号和密码。");

		notification.contentIntent = appIntent;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		// Posted under id 0, the same id DownloadManager uses for its progress notification, so
		// each replaces the other.
		notificationManager.notify(0, notification);
	}

	/**
	 * 显示通知
	 * @param context
	 * @param intent 触发事件
	 * @param title 标题
	 * @param tickerText 显示文字
	 * @param id 通知id
	 */
	public static void show(Context context, Intent intent, String title,
			String tickerText, int id) {

		// A null ticker gives no scrolling text; the custom content view below carries the visible
		// text.
		Notification notification = new Notification(R.drawable.icon, null,
				System.currentTimeMillis());

		notification.defaults = Notification.DEFAULT_ALL;
		notification.ledARGB = Color.GREEN;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		if (notification.contentView == null) {
			notification.contentView = new RemoteViews(
					DotalkApplication.appContext.getPackageName(),
					R.layout.autoregist_nitification);
		}
		notification.contentView.setTextViewText(R.id.tvName, title);
		notification.contentView.setTextViewText(R.id.tvinfo, tickerText);
		// id serves as both the PendingIntent request code and the notification id;
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with that code, so
		// calling show again with the same id replaces both the text and the intent's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, notification);

	}

	/***
	 * 取消通知栏
	 * @param context
	 * @param id
	 */
	public static void cancel(Context context, int id) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes only this app's notification posted under this id, e.g. the id passed to show.
		notificationManager.cancel(id);

	}

	/***
	 * 取消通知栏
	 * @param context
	 */
	public static void cancelAll(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Also removes the download progress and registration notices posted under id 0.
		notificationManager.cancelAll();

	}
}
