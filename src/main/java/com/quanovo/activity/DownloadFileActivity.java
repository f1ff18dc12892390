/*
 * Shows how starting a download went, taken from the "result" extra, then listens for broadcasts
 * while the screen is open. Progress updates fill the bar and the percentage text. The finished
 * action opens the file at DownloadManager's installPath with the package installer. The receiver
 * is registered in onCreate and unregistered in onDestroy, so updates only arrive while this
 * activity exists.
 */
package com.quanovo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanovo.helper.DownloadManager;
import com.rrtong.R;

import java.io.File;

/**
 * Shows the result of starting a download and its progress; a finished file goes to the package
 * installer.
 */
public class DownloadFileActivity extends BaseActivity {
	/**
	 * The broadcast that means the file is complete; any other received action is treated as a
	 * progress update that carries a "data" bundle.
	 */
	private static final String ACTION_DOWNLOADED = "com.tallk.downloaded";
	private TextView info;
	private ProgressBar progress;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_DOWNLOADED.equals(intent.getAction())) {
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(new File(DownloadManager.getInstance().installPath)),
						"application/vnd.android.package-archive");
				startActivity(install);
				return;
			}
			Bundle data = intent.getBundleExtra("data");
			int length = data.getInt("filelength");
			progress.setVisibility(View.VISIBLE);
			progress.setMax(length);
			progress.setProgress(data.getInt("curlength"));
			// The percentage uses integer arithmetic: 512 of 2048 bytes gives 512*100/2048 = 25.
			info.setText(getString(R.string.download_progress, data.getString("filename"),
					data.getInt("curlength") * 100 / length));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		info = findViewById(R.id.info);
		progress = findViewById(R.id.progress);
		// Without the extra the title reads download_started; only NOSDCARD and ERRORURL select
		// other texts.
		int result = getIntent().getIntExtra("result", DownloadManager.RESULT_SUCCESS);
		((TextView) findViewById(R.id.title)).setText(result == DownloadManager.RESULT_NOSDCARD
				? R.string.download_nosdcard
				: result == DownloadManager.RESULT_ERRORURL ? R.string.download_errorurl
						: R.string.download_started);
		IntentFilter filter = new IntentFilter(DownloadManager.ACTIONDOWNLOADED_UPDATE_UI);
		filter.addAction(ACTION_DOWNLOADED);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
