/*
 * Shows an upgrade screen with two buttons. Download fetches the app package from the server on a
 * background thread and saves it in the download directory. It reports progress back to the UI
 * thread through a Handler, then opens the saved file with an install view intent. The other
 * button opens the main screen and closes this one. Handler message codes are 0 to 100 for
 * percent, -1 for done and -2 for any failure.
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
import android.widget.TextView;
import android.widget.Toast;

import com.lornero.vlearner.code.GlobalData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpgradeActivity extends Activity {

	private Button download;
	private Button nexttime;
	private TextView down_text;
	
	/**
	 * Both buttons are disabled first so a second download cannot start while one runs; the
	 * blocking network and file work runs on a new thread, not the UI thread.
	 */
	final View.OnClickListener ClickDownload = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			download.setEnabled(false);
			nexttime.setEnabled(false);
			down_text.setText("正在下载0%");
			new Thread() {
				public void run() {
					try {
						File Vfile = new File(GlobalData.DownDir, "VLearner.apk");
						// Append is false, so any earlier copy of the package is overwritten from
						// the start.
						FileOutputStream VfileOut = new FileOutputStream(Vfile,false);

						URL Vurl = new URL(GlobalData.ServerHost+"app/VLearner/VLearner.apk");
						HttpURLConnection Vconn = (HttpURLConnection) Vurl.openConnection();
						Vconn.connect();
						// getContentLength returns -1 when the server sends no length, which the
						// progress check inside the loop relies on.
						int vfile_size = Vconn.getContentLength();

						InputStream Vis = Vconn.getInputStream();
						byte[] buffer = new byte[4096];
						int Vlen = 0, vfile_count = 0;
						// read returns -1 at end of stream, which ends the loop.
						while ((Vlen = Vis.read(buffer)) > 0) {
							vfile_count += Vlen;
							VfileOut.write(buffer, 0, Vlen);
							// 服务器没有给出长度时不显示进度
							if (vfile_size > 0) {
								// The product is computed as long so large files cannot overflow
								// int; e.g. 2,048,000 of 4,096,000 bytes gives 204,800,000 /
								// 4,096,000 = 50.
								DownloadHandler.sendEmptyMessage((int) (vfile_count * 100L / vfile_size));
							}
						}
						Vis.close();
						VfileOut.close();
						Vconn.disconnect();
						// Sent only after the file is fully written and closed, so the install
						// screen sees the complete package.
						DownloadHandler.sendEmptyMessage(-1);
					} catch (Exception e) {
						Log.e("UpgradeActivity 1", e.toString());
						// Any exception, whether opening the file, connecting or reading, ends up
						// here as the single failure code.
						DownloadHandler.sendEmptyMessage(-2);
					}
				}
			}.start();
		}
	};
	
	/**
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * runs there and may touch views.
	 */
	private Handler DownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what ==-2) {
				Toast.makeText(UpgradeActivity.this, "下载失败，请稍候再试", Toast.LENGTH_LONG).show();
				// Re-enabling both buttons lets the user retry or skip after a failure.
				download.setEnabled(true);
				nexttime.setEnabled(true);
			}else if (msg.what==-1) {
				Intent it = new Intent(Intent.ACTION_VIEW);
				// Points at the same file name and directory the download thread wrote to.
				it.setDataAndType(Uri.fromFile(new File(GlobalData.DownDir, "VLearner.apk")), "application/vnd.android.package-archive");
				startActivity(it);
			}else {
				// Any code other than -1 and -2 is a percentage from the download loop.
				down_text.setText("正在下载"+String.valueOf(msg.what)+"%");
			}
			super.handleMessage(msg);
		}
	};	
	
	final View.OnClickListener ClickNexttime = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			StartMain();
		}
	};	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade);
		
		GetView();
		download.setOnClickListener(ClickDownload);
		nexttime.setOnClickListener(ClickNexttime);
	}
	
	
	//获取控件
	private void GetView() {
		download= (Button) findViewById(R.id.download);
		nexttime= (Button) findViewById(R.id.nexttime);
		down_text= (TextView) findViewById(R.id.down_text);
	}
	
	/**
	 * Resets the buttons and text, starts MainActivity with a slide animation, then finishes so
	 * Back does not return here.
	 */
	private void StartMain() {
		download.setEnabled(true);
		nexttime.setEnabled(true);
		down_text.setText("");
		Intent intent=new Intent(UpgradeActivity.this,MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		finish();		
	}

}
