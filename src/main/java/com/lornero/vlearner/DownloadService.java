/*
 * Runs a bound service that downloads queued media files one at a time, resuming partial files
 * with an HTTP Range request. AddDownloadTask appends items and calls StartQueue, which runs a
 * DownThread on the head of DownloadList. The thread reports through DownloadHandler, which on
 * success removes the head and starts the next item after 100 ms. The thread and callers share
 * CurrentDownItem, IsPause, DownloadLength and stopThread: clearing CurrentDownItem aborts the
 * running transfer, and GetSpeed reads DownloadLength to compute a rate. A pause sets IsPause, and
 * the next AddDownloadTask call restarts the queue from its head.
 */
package com.lornero.vlearner;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lornero.vlearner.code.DownItemStruct;
import com.lornero.vlearner.code.GlobalData;
import com.lornero.vlearner.code.SystemHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import galvilor.string.StringHandler;

public class DownloadService extends Service {
	/**
	 * Returned by onBind so bound clients reach this instance through getService and call its
	 * public methods directly.
	 */
	private final IBinder binder = new DownloadBinder();

	/**
	 * Index 0 is the item that StartQueue and the handler hand to each new DownThread; finished
	 * items are removed from the front.
	 */
	private ArrayList<DownItemStruct> DownloadList = new ArrayList<DownItemStruct>();
	public DownItemStruct CurrentDownItem;
	private DownThread CurrentDownThread;
	/**
	 * Set by the handler on failure (what -1) or on a network and option mismatch (what 3);
	 * cleared by StartQueue and at the start of each thread.
	 */
	private boolean IsPause;
	private long TotalLength;
	private long DownloadLength;
	private boolean stopThread;

	/**
	 * 用于在服务与活动之间进行绑定
	 */
	public class DownloadBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		Log.i("DownloadService", "onCreate");
	}

	@Override
	public void onDestroy() {
		Log.i("DownloadService", "onDestroy");
		// Makes the running DownThread's loop exit without reporting any result; nothing resets
		// it.
		stopThread = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system will not recreate the service on its own after killing it.
		return START_NOT_STICKY;
	}

	public void AddDownloadTask(String mediaID, String fileName,
			String filePath, int filePathType, int mediaType, String mediaName,
			long fileSize) {
		// 判断之前是否存在该数据
		for (int i = DownloadList.size() - 1; i >= 0; i--) {
			// Duplicates are matched by file name only; adding a duplicate just resumes a paused
			// queue.
			if (DownloadList.get(i).FileName.equals(fileName)) {
				// 队列暂停时，继续下载重新开始
				if (IsPause) {
					StartQueue();
				}
				return;
			}
		}

		// 加入到下载列表
		DownItemStruct dis = new DownItemStruct();
		dis.MediaID = mediaID;
		dis.FilePath = filePath;
		dis.MediaName = mediaName;
		dis.FileSize = fileSize;
		dis.FileName = fileName;
		dis.FilePathType = filePathType;
		DownloadList.add(dis);

		// 启动线程下载（队列暂停时一并继续）
		if (DownloadList.size() == 1 || IsPause) {
			StartQueue();
		}
	}

	// 从队列的第一个文件开始下载
	private void StartQueue() {
		// Precondition: the list is non-empty, since get(0) on an empty list throws. Callers meet
		// this by calling only after an item is found or added.
		IsPause = false;
		CurrentDownItem = DownloadList.get(0);
		CurrentDownThread = new DownThread();
		CurrentDownThread.start();
	}

	// 下载线程
	class DownThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			boolean to_break = false;
			IsPause = false;

			// 检测网络
			SystemHelper.CheckNetwork();

			try {
				// 创建文件
				File file = new File(GlobalData.DownDir,
						CurrentDownItem.MediaID + "/"
								+ CurrentDownItem.FileName);
				// The file sits in DownDir/MediaID/FileName and is opened for appending, so bytes
				// from earlier attempts stay and the existing length becomes the resume offset.
				file.getParentFile().mkdir();
				FileOutputStream output = new FileOutputStream(file, true);
				DownloadLength = 0;
				if (file.exists()) {
					DownloadLength = file.length();
				}

				// 连接网络
				URL url;
				// Type 1 treats FilePath as relative to the server's video folder; any other type
				// uses it as a full URL.
				if (CurrentDownItem.FilePathType == 1) {
					url = new URL(StringHandler
							.EncodeUrl(GlobalData.ServerHost
									+ "/app/VLearner/video/"
									+ CurrentDownItem.FilePath));
				} else {
					url = new URL(StringHandler.EncodeUrl(CurrentDownItem.FilePath));
				}
				// Example: FileSize 5000 with 5000 bytes already on disk reports success (what 1)
				// without opening a connection.
				TotalLength = CurrentDownItem.FileSize;
				// 文件已经完整时不再请求，直接完成
				if (DownloadLength >= TotalLength) {
					output.close();
					msg.what = 1;
					DownloadHandler.sendMessage(msg);
					return;
				}
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// Example: 1200 bytes on disk and FileSize 5000 send "bytes=1200-5000".
				conn.setRequestProperty("Range", "bytes="
						+ String.valueOf(DownloadLength) + "-"
						+ String.valueOf(TotalLength));
				conn.connect();
				InputStream input = conn.getInputStream();

				// 下载
				byte[] buffer = new byte[4096];
				// Before each 4096-byte read the loop checks whether the item was removed and
				// whether the network still suits the option, so either change takes effect within
				// one buffer.
				while (!stopThread) {
					if (CurrentDownItem == null) {
						pre_speed = "--";
						msg.what = 2;
						DownloadHandler.sendMessage(msg);
						to_break = true;
						break;
					}
					int net_type = GlobalData.NetworkType;
					int down_op = GlobalData.Settings.GetDownloadOption();
					// Option 3 needs NetworkType of at least 4 and option 2 at least 3; option 1
					// never pauses here. Example: NetworkType 3 with option 3 sends what 3.
					if ((net_type < 4 && down_op == 3)
							|| (net_type < 3 && down_op == 2)) {
						pre_speed = "--";
						msg.what = 3;
						DownloadHandler.sendMessage(msg);
						to_break = true;
						break;
					}
					int bufferLength = input.read(buffer);
					// End of stream ends the loop and falls through to the success report.
					if (bufferLength <= 0) {
						break;
					}
					output.write(buffer, 0, bufferLength);
					DownloadLength += bufferLength;
				}
				input.close();
				output.close();
				conn.disconnect();

				// After a break the what 2 or 3 already sent is the only report; a stop sends
				// nothing.
				if (stopThread || to_break) {
					return;
				}

				// 下载成功
				msg.what = 1;
				DownloadHandler.sendMessage(msg);
			} catch (Exception e) {
				// Any exception, from the network or the file, sends what -1, which pauses the
				// queue; the partial file stays for a later resume.
				Log.e("DownloadService 1", e.toString());

				msg.what = -1;
				DownloadHandler.sendMessage(msg);
			}
		}
	};

	// 下载线程的消息处理
	private Handler DownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// This Handler is built on the thread that creates the service, so queue changes here
			// run on that thread's looper, not in DownThread.
			if (msg.what == -1) {
				IsPause = true;
			}
			// 下载完成
			else if (msg.what == 1) {
				// The next item starts after 100 ms through a one-shot Timer that cancels itself
				// once the thread is launched.
				if (DownloadList.size() != 0) {
					DownloadList.remove(0);
					CurrentDownItem = null;
					if (DownloadList.size() != 0) {
						CurrentDownItem = DownloadList.get(0);
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							public void run() {
								CurrentDownThread = new DownThread();
								CurrentDownThread.start();
								timer.cancel();
							}
						}, 100);
					}
				}
			}
			// 其它状态下重新尝试下载
			else if (msg.what == 2) {
				// What 2 means the current item was removed, so the new head, if any, is started.
				if (DownloadList.size() != 0) {
					CurrentDownItem = DownloadList.get(0);
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						public void run() {
							CurrentDownThread = new DownThread();
							CurrentDownThread.start();
							timer.cancel();
						}
					}, 100);
				}
			}
			// 网络不符合下载选项时暂停下载
			else if (msg.what == 3) {
				IsPause = true;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Removes every entry with this name. Clearing CurrentDownItem stops the running thread at its
	 * next loop check; IsDownloading reads CurrentDownItem, not the list, so it still matches
	 * after the removal.
	 */
	public void RemoveDownloadTask(String fileName) {
		for (int i = DownloadList.size() - 1; i >= 0; i--) {
			if (DownloadList.get(i).FileName.equals(fileName)) {
				DownloadList.remove(i);
				// 只有移除当前下载的文件时才中止下载
				if (IsDownloading(fileName)) {
					CurrentDownItem = null;
				}
			}
		}
	}

	// 判断是否为当前正在下载的文件
	public boolean IsDownloading(String fileName) {
		if (CurrentDownItem == null) {
			return false;
		}
		return CurrentDownItem.FileName.equals(fileName);
	}

	public boolean IsPauseDownload() {
		return IsPause;
	}

	// 判断是否为下载队列文件
	public boolean IsToDownload(String fileName) {
		for (int i = DownloadList.size() - 1; i >= 0; i--) {
			if (DownloadList.get(i).FileName.equals(fileName)) {
				return true;
			}
		}
		return false;
	}

	private long pre_time = -1;
	private long pre_size = 0;
	private long now_time = -1;
	private long now_size = 0;
	private String pre_speed = "--";

	/**
	 * The first call only records a baseline and returns "--". After that the rate is recomputed
	 * at most every 2000 ms, with the last value returned in between. Example: 2048000 bytes over
	 * 2000 ms gives 2048000*1000/1024/2000 = 1000 kilobytes per second.
	 */
	public String GetSpeed() {
		String s = pre_speed;
		if (pre_time == -1) {
			pre_time = System.currentTimeMillis();
			pre_size = DownloadLength;
		} else {
			now_time = System.currentTimeMillis();
			if (now_time - pre_time >= 2000) {
				now_size = DownloadLength;
				s = String.valueOf((now_size - pre_size) * 1000 / 1024
						/ (now_time - pre_time));
				pre_time = now_time;
				pre_size = now_size;
				pre_speed = s;
			}
		}
		return s;
	}
}
