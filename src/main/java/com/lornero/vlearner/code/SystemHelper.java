/*
 * Prepares the shared state in GlobalData. It records whether external storage is mounted and
 * creates the app folders. It opens the SQLite database and seeds it from a raw resource on first
 * creation. It also loads the local media list, classifies the active network and refreshes the
 * splash picture on a background thread. HandleStorage must run before GetLocalMedia and
 * UpdateSplash, because they read GlobalData.VlDb and GlobalData.DownDir. GlobalData.appContext
 * must be set before HandleStorage and CheckNetwork, and Settings before UpdateSplash.
 */
package com.lornero.vlearner.code;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lornero.vlearner.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import galvilor.media.img.PictureHandler;

/**
 * Storage, database, network and splash helpers used at start-up and by the download thread.
 */
public class SystemHelper {
	public static boolean externalStorageAvailable = false;
	public static boolean externalStorageWriteble = false;

	// 检查SD卡状态
	public static void CheckExternalStorage() {
		String state = Environment.getExternalStorageState();
		// Read-only media counts as available but not writable, and any other state clears both
		// flags.
		externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
		externalStorageWriteble = Environment.MEDIA_MOUNTED.equals(state);
	}

	// 建立目录和数据库
	public static void HandleStorage() {
		GlobalData.AppDir = new File(Environment.getExternalStorageDirectory(), "VLearner");
		GlobalData.DbDir = new File(GlobalData.AppDir, "db");
		GlobalData.ScriptDir = new File(GlobalData.AppDir, "script");
		GlobalData.DownDir = new File(GlobalData.AppDir, "down");
		GlobalData.PicDir = new File(GlobalData.AppDir, "pic");
		GlobalData.DbDir.mkdirs();
		GlobalData.ScriptDir.mkdirs();
		GlobalData.DownDir.mkdirs();
		GlobalData.PicDir.mkdirs();

		GlobalData.VlDb = null;
		try {
			File db_file = new File(GlobalData.DbDir, "vldb");
			// Existence is checked before openOrCreateDatabase because that call creates the file,
			// and after it a new database could no longer be told apart from an old one.
			boolean is_new = !db_file.exists();
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(db_file, null);
			if (is_new) {
				// res/raw/vldb holds one statement per ';'
				InputStream is = GlobalData.appContext.getResources().openRawResource(R.raw.vldb);
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len;
				while ((len = is.read(buffer)) > 0) {
					data.write(buffer, 0, len);
				}
				is.close();
				// Statements are cut at every ';', so the script must not contain a ';' inside a
				// statement; empty pieces, such as the one after the final ';', are skipped.
				for (String sql : data.toString("UTF-8").split(";")) {
					if (sql.trim().length() != 0)
						db.execSQL(sql);
				}
			}
			// VlDb is set only after seeding has succeeded. Any exception leaves it null, and
			// GetLocalMedia then yields an empty list.
			GlobalData.VlDb = db;
		} catch (Exception e) {
			Log.e("SystemHelper 1", e.toString());
		}
	}

	// 读取本地媒体列表
	public static void GetLocalMedia() {
		// The list is replaced rather than cleared, so it is empty, not stale, when there is no
		// database.
		GlobalData.LocalMedia = new ArrayList<MediaInfoStruct>();
		if (GlobalData.VlDb == null)
			return;
		Cursor c = GlobalData.VlDb.rawQuery("SELECT media_id,media_name,media_type,media_hard,file_num,study_time FROM media_info ORDER BY rowid", null);
		while (c.moveToNext()) {
			MediaInfoStruct mis = new MediaInfoStruct();
			mis.MediaID = c.getString(0);
			mis.MediaName = c.getString(1);
			mis.MediaType = c.getInt(2);
			mis.MediaHard = c.getInt(3);
			mis.FileNum = c.getInt(4);
			mis.StudyTime = c.getInt(5);
			GlobalData.LocalMedia.add(mis);
		}
		c.close();
	}

	// 检查网络类型：0无网络，2慢速移动网络，3 3G以上，4 WIFI
	public static void CheckNetwork() {
		ConnectivityManager cm = (ConnectivityManager) GlobalData.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			GlobalData.NetworkType = 0;
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			GlobalData.NetworkType = 4;
		} else {
			// Any mobile subtype other than the five listed slow ones, including unknown ones,
			// counts as 3.
			switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				GlobalData.NetworkType = 2;
				break;
			default:
				GlobalData.NetworkType = 3;
			}
		}
	}

	// 服务器的闪屏版本比本地新时，后台下载新闪屏
	public static void UpdateSplash() {
		// The version is captured before the thread starts, so the value saved afterwards is the
		// same one that was compared.
		final int version = GlobalData.SplashVersion;
		if (version <= GlobalData.Settings.GetSplashVersion())
			return;
		new Thread() {
			public void run() {
				try {
					PictureHandler.SaveNetworkPicture(GlobalData.ServerHost + "app/VLearner/splash.jpg", new File(GlobalData.DownDir, "splash").getPath());
					// The version is stored only after the picture is saved, so a failed download
					// is tried again on the next call.
					GlobalData.Settings.SetSplashVersion(version);
				} catch (Exception e) {
					Log.e("SystemHelper 2", e.toString());
				}
			}
		}.start();
	}
}
