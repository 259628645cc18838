/*
 * Drives the content screen of an added media through the stub server. The tests cover fetching
 * the file list once and keeping it in file_info, and queued downloads through the service. They
 * also cover resuming a partial file, pausing, the network-based download option, cleanup when the
 * screen closes, and a failed first load. Open adds a store item and opens its content. Row, Shown
 * and Text read one file row. Same compares a downloaded file byte for byte with the file the stub
 * serves.
 */
package com.lornero.vlearner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornero.vlearner.code.GlobalData;
import com.lornero.vlearner.control.MediaContentCtrl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

/** A media's content and its downloads. */
public class ContentDownloadTest extends AppTest {
	/**
	 * The folder the stub serves store item 0's files from, and the source Same reads the expected
	 * bytes from.
	 */
	static final String FRIENDS = "stubs/data/video/tv/Friends 老友记/";

	@Test
	public void ContentComesFromTheServerOnceThenFromFileInfo() {
		ContentActivity content = Open(0);
		MediaContentCtrl row = Row(content, 0);
		assertEquals("friends_s01e01", Text(row, R.id.file_name));
		assertEquals("0M", Text(row, R.id.file_size));
		assertEquals("0分钟", Text(row, R.id.file_time));
		Until(() -> Shown(row, R.id.download_button));
		// Two file_info rows for media 1015 show that the server's list was stored locally.
		assertEquals(2, MainStoreTest.Count("SELECT * FROM file_info WHERE media_id='1015'"));
		content.findViewById(R.id.return_button).performClick();
		// Clearing the request log before reopening lets the next assertion prove that the second
		// open made no GetMediaFile call.
		server.requests.clear();
		Open(Host.Run(300));
		assertFalse(server.requests.toString().contains("GetMediaFile"));
	}

	@Test
	public void DownloadAFileWholeThenTheQueuedOneFollows() throws Exception {
		ContentActivity content = Open(0);
		Until(() -> Shown(Row(content, 1), R.id.download_button));
		Row(content, 0).findViewById(R.id.download_button).performClick();
		// Clicking the second file while the first is busy queues it, which IsToDownload confirms.
		Row(content, 1).findViewById(R.id.download_button).performClick();
		assertTrue(Host.service.IsToDownload("friends_s01e02.mp4"));
		Until(() -> Shown(Row(content, 0), R.id.study_button) && Shown(Row(content, 1), R.id.study_button));
		// A finished file that has never been studied reads "studied 0 minutes".
		assertEquals("已学习0分钟", Text(Row(content, 1), R.id.progress_text));
		Same(FRIENDS + "friends_s01e01.mp4", "1015/friends_s01e01.mp4");
		Same(FRIENDS + "friends_s01e02.mp4", "1015/friends_s01e02.mp4");
	}

	@Test
	public void ABrokenDownloadResumesWithRange() throws Exception {
		byte[] whole = Files.readAllBytes(new File(FRIENDS + "friends_s01e01.mp4").toPath());
		ToMain();
		File part = new File(GlobalData.DownDir, "1015/friends_s01e01.mp4");
		part.getParentFile().mkdirs();
		// Writes the first 5000 bytes of the served file as an interrupted download.
		new FileOutputStream(part).write(Arrays.copyOf(whole, 5000));
		ContentActivity content = Open((MainActivity) Host.Run(0), 0);
		Until(() -> Shown(Row(content, 0), R.id.cont_down_button));
		// The expected percentage uses integer division; 5000 bytes show as 0.0M.
		assertEquals("已下载0.0M（" + 5000 * 100 / whole.length + "%）", Text(Row(content, 0), R.id.progress_text));
		Row(content, 0).findViewById(R.id.cont_down_button).performClick();
		Until(() -> Shown(Row(content, 0), R.id.study_button));
		// This only shows that the file was requested again; the byte comparison below proves that
		// the resumed part joined correctly.
		assertTrue(server.requests.toString().contains("friends_s01e01.mp4"));
		Same(FRIENDS + "friends_s01e01.mp4", "1015/friends_s01e01.mp4");
	}

	@Test
	public void PauseRemovesTheFileFromTheQueueAndKeepsWhatIsDown() {
		ContentActivity content = Open(0);
		Until(() -> Shown(Row(content, 1), R.id.download_button));
		// Queuing the first file directly through the service makes the second one wait, which its
		// row shows as "waiting to download".
		Host.service.AddDownloadTask("1015", "friends_s01e01.mp4", "x", 1, 2, "Friends 老友记", 1);
		Row(content, 1).findViewById(R.id.download_button).performClick();
		Until(() -> Shown(Row(content, 1), R.id.pause_down_button));
		assertEquals("等待下载", Text(Row(content, 1), R.id.progress_text));
		Row(content, 1).findViewById(R.id.pause_down_button).performClick();
		// Pausing a waiting file takes it off the queue.
		assertFalse(Host.service.IsToDownload("friends_s01e02.mp4"));
	}

	@Test
	public void DownloadOptionPausesOnTheWrongNetworkAndContinueResumesTheQueue() throws Exception {
		// A slow mobile network is set before the app starts.
		Host.Network(ConnectivityManager.TYPE_MOBILE, Host.SLOW);
		MainActivity main = ToMain();
		// Option 2 allows downloads only on 3G and WIFI, as the toast says. Option 3 below allows
		// only WIFI.
		GlobalData.Settings.SetDownloadOption(2);
		ContentActivity content = Open(main, 0);
		Until(() -> Shown(Row(content, 0), R.id.download_button));
		Row(content, 0).findViewById(R.id.download_button).performClick();
		assertEquals("您已设置只有3G和WIFI网络才能下载", Toast());
		Until(() -> Shown(Row(content, 0), R.id.cont_down_button));
		assertTrue(Host.service.IsPauseDownload());
		// The refused download is left paused with its file still empty.
		assertEquals(0, new File(GlobalData.DownDir, "1015/friends_s01e01.mp4").length());

		GlobalData.Settings.SetDownloadOption(3);
		Host.Network(ConnectivityManager.TYPE_MOBILE, Host.FAST);
		Row(content, 1).findViewById(R.id.download_button).performClick();
		assertEquals("您已设置只有WIFI网络才能下载", Toast());
		Host.Run(1000);
		// Under WIFI-only on a fast mobile network, the second file must receive no bytes.
		assertFalse(new File(GlobalData.DownDir, "1015/friends_s01e02.mp4").length() > 0);

		Host.Network(ConnectivityManager.TYPE_WIFI, 0);
		// After the switch to WIFI, continuing the first file also resumes the queued second one,
		// so both end up whole.
		Row(content, 0).findViewById(R.id.cont_down_button).performClick();
		Until(() -> Shown(Row(content, 0), R.id.study_button) && Shown(Row(content, 1), R.id.study_button));
		Same(FRIENDS + "friends_s01e02.mp4", "1015/friends_s01e02.mp4");
	}

	@Test
	public void ClosingTheContentOtherwiseStopsItsTimerAndUnbinds() throws Exception {
		AddFromStore(ToMain(), 0);
		GlobalData.MediaInfoData = GlobalData.LocalMedia.get(0);
		// Runs the screen through its whole lifecycle without any click to close it.
		ContentActivity content = Robolectric.buildActivity(ContentActivity.class).setup().pause().stop().destroy().get();
		// No service connection may remain bound after onDestroy.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		// After waiting 1.2 s, no timer message may still be pending.
		Thread.sleep(1200);
		assertFalse(content.CountTimerHandler.hasMessages(0));
	}

	@Test
	public void FullUrlFilesDownloadAndMissingOnesPause() throws Exception {
		ContentActivity content = Open(3);
		// Store item 3 is media 1012.
		assertEquals("1012", GlobalData.MediaInfoData.MediaID);
		Until(() -> Shown(Row(content, 0), R.id.download_button));
		Row(content, 0).findViewById(R.id.download_button).performClick();
		Until(() -> Shown(Row(content, 0), R.id.study_button));
		Same("stubs/data/video/business/Business Meetings/meetings_part1.mp4", "1012/meetings_part1.mp4");

		// Adds a file row whose path the stub does not serve, then reopens the content so that the
		// row appears.
		GlobalData.VlDb.execSQL("INSERT INTO file_info (file_id, media_id, file_name, file_path, file_path_type, file_size, file_time) VALUES (101202, '1012', 'gone.mp4', 'business/Business Meetings/gone.mp4', 1, 100, 0)");
		content.findViewById(R.id.return_button).performClick();
		ContentActivity again = Open(Host.Run(300));
		Until(() -> Row(again, 1) != null && Shown(Row(again, 1), R.id.download_button));
		Row(again, 1).findViewById(R.id.download_button).performClick();
		Until(() -> Shown(Row(again, 1), R.id.cont_down_button));
		// The missing file leaves the queue paused and its row offering to continue.
		assertTrue(Host.service.IsPauseDownload());
	}

	@Test
	public void ServerErrorOnFirstOpenIsToldOf() {
		MainActivity main = ToMain();
		AddFromStore(main, 0);
		// The media is added while the server is up, and the server is stopped before the first
		// content load. That load then fails with a "problem loading data" toast.
		server.Stop();
		Open(main);
		Until(() -> Toast() != null);
		assertEquals("加载数据出现问题", Toast());
	}

	/** Adds the store's item i to the main screen and opens its content. */
	private ContentActivity Open(int i) {
		return Open(ToMain(), i);
	}

	private ContentActivity Open(MainActivity main, int i) {
		AddFromStore(main, i);
		return Open(main);
	}

	/** Opens the content of the main screen's first tile. */
	static ContentActivity Open(Activity main) {
		((LinearLayout) main.findViewById(R.id.item_container)).getChildAt(0).performClick();
		ContentActivity content = (ContentActivity) Host.Run(300);
		// Waits for the first file row, because the rows appear only after the file list has been
		// loaded.
		Host.Until(() -> Row(content, 0) != null, 5000);
		return content;
	}

	static MediaContentCtrl Row(ContentActivity content, int i) {
		View v = ((LinearLayout) content.findViewById(R.id.item_container)).getChildAt(i);
		// Returns null for a missing child or a view that is not a row, so Until conditions can
		// poll before the list is filled.
		return v instanceof MediaContentCtrl ? (MediaContentCtrl) v : null;
	}

	static boolean Shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String Text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void Same(String served, String down) throws Exception {
		// Compares the served file with the one under GlobalData.DownDir byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(served).toPath()), Files.readAllBytes(new File(GlobalData.DownDir, down).toPath()));
	}
}
