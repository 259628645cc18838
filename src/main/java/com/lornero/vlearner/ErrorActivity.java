/*
 * Shows one of four error panels chosen by the errortype extra and offers two ways on. Continue
 * increments a stored use counter and opens MainActivity. Download fetches the app package into
 * DownDir on a background thread, which posts percentages through DownloadHandler. On the UI
 * thread the handler updates the label, shows a toast on failure and opens the package with the
 * installer when the download completes.
 */
package com.lornero.vlearner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornero.vlearner.code.GlobalData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ErrorActivity extends Activity {
	private LinearLayout network_error; // 网络错误
	private LinearLayout sd_error; // 无SD卡
	private LinearLayout db_error; // 数据错误
	private LinearLayout upgrade_error; // 需要升级
	private Button network_continue;
	private Button down_button;
	private TextView down_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);

		// 获取View
		GetView();

		// 错误提示
		int errortype = getIntent().getIntExtra("errortype", 0);
		// A missing extra (default 0) or any other value leaves the panels as the layout defines
		// them.
		if (errortype == 1) {
			network_error.setVisibility(View.VISIBLE);
		} else if (errortype == 2) {
			sd_error.setVisibility(View.VISIBLE);
		} else if (errortype == 3) {
			db_error.setVisibility(View.VISIBLE);
		} else if (errortype == 4) {
			upgrade_error.setVisibility(View.VISIBLE);
		}

		// 事件设置
		network_continue.setOnClickListener(ClickContinueButton);
		down_button.setOnClickListener(ClickDownButton);
	}

	private void GetView() {
		network_error = (LinearLayout) findViewById(R.id.network_error);
		sd_error = (LinearLayout) findViewById(R.id.sd_error);
		db_error = (LinearLayout) findViewById(R.id.db_error);
		upgrade_error = (LinearLayout) findViewById(R.id.upgrade_error);
		network_continue = (Button) findViewById(R.id.network_continue);
		down_button = (Button) findViewById(R.id.down_button);
		down_text = (TextView) findViewById(R.id.down_text);
	}

	/**
	 * Finishing after the start removes this activity from the back stack.
	 */
	private void StartMain() {
		Intent mainIntent = new Intent(ErrorActivity.this, MainActivity.class);
		ErrorActivity.this.startActivity(mainIntent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		ErrorActivity.this.finish();
	}

	// 继续按钮事件
	final View.OnClickListener ClickContinueButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each tap on continue adds one to the stored local use count before the main screen
			// opens.
			int i = GlobalData.Settings.GetLocalUseTimes();
			i++;
			GlobalData.Settings.SetLocalUseTimes(i);
			StartMain();
		}
	};

	// 下载按钮事件
	final View.OnClickListener ClickDownButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button stays disabled for the whole download and is enabled again only on
			// failure.
			down_button.setEnabled(false);
			down_text.setText("正在下载0%");
			new Thread() {
				public void run() {
					try {
						// 创建文件
						File file = new File(GlobalData.DownDir,
								"VLearner.apk");
						// Append is false, so an earlier copy of the package is truncated.
						FileOutputStream output = new FileOutputStream(file,
								false);

						// 连接网络
						URL url = new URL(
								GlobalData.ServerHost + "app/VLearner/VLearner.apk");
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.connect();
						// This is -1 when the server sends no length, which the progress check
						// below relies on.
						int fileLength = conn.getContentLength();
						InputStream input = conn.getInputStream();

						// 下载
						int downLength = 0;
						byte[] buffer = new byte[4096];
						int bufferLength = 0;
						while ((bufferLength = input.read(buffer)) > 0) {
							downLength += bufferLength;
							output.write(buffer, 0, bufferLength);
							// 服务器没有给出长度时不显示进度
							if (fileLength > 0) {
								// Long math keeps downLength*100 from overflowing int. Example:
								// 30,000,000 of 60,000,000 bytes gives 50. Percentages 0 to 100
								// cannot clash with the codes -1 and -2.
								DownloadHandler.sendEmptyMessage((int) (downLength * 100L
										/ fileLength));
							}
						}
						input.close();
						output.close();
						conn.disconnect();
						DownloadHandler.sendEmptyMessage(-1);
					} catch (Exception e) {
						Log.e("ErrorActivity 1", e.toString());
						DownloadHandler.sendEmptyMessage(-2);
					}
				}
			}.start();
		}
	};

	private Handler DownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// What -2 means failure, -1 means done, and any other value is a percentage to
			// display.
			if (msg.what == -2) {
				Toast.makeText(ErrorActivity.this, "下载失败，请稍候再试",
						Toast.LENGTH_LONG).show();
				down_button.setEnabled(true);
			} else if (msg.what == -1) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// ACTION_VIEW with the package-archive MIME type passes the downloaded file to the
				// system installer.
				intent.setDataAndType(
						Uri.fromFile(new File(GlobalData.DownDir,
								"VLearner.apk")),
						"application/vnd.android.package-archive");
				ErrorActivity.this.startActivity(intent);
			} else {
				down_text.setText("正在下载" + String.valueOf(msg.what) + "%");
			}
			super.handleMessage(msg);
		}
	};
}
