/*
 * Runs the app's launch path against the test server and the device state that Host and
 * Robolectric set, checking which screen each start reaches: guide, main, upgrade or error. For
 * the error screen, ErrorType also checks which error type the intent carries. Body parses a
 * recorded request into the JSON it sent, and Installer checks the intent and the bytes of a
 * downloaded APK. Several tests call Launch once first, since the first start shows the guide.
 */
package com.lornero.vlearner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornero.vlearner.code.GlobalData;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.Host;

/** Start-up routes, the first-run guide, the error and upgrade screens. */
public class StartupTest extends AppTest {
	@Test
	public void FirstStartShowsTheGuideAndTheNextTheMainScreen() throws Exception {
		assertTrue(Launch() instanceof FirstActivity);
		assertTrue(Launch() instanceof MainActivity);
		// Each start sends one SetUseAndCheckValid3 request, so two starts give a count of 2.
		assertEquals(2, server.requests.stream().filter(r -> r.contains("SetUseAndCheckValid3")).count());
	}

	@Test
	public void RequestCarriesVersionUseCodeTimesAndUserName() throws Exception {
		Launch();
		String usecode = GlobalData.UseCode;
		// Four local uses are stored; the second start's request (index 1) carries times 5 and the
		// user name from the username file, and afterwards the local count is 0.
		GlobalData.Settings.SetLocalUseTimes(4);
		new FileWriter(new File(GlobalData.DbDir, "username")).append("learner").close();
		Launch();
		JSONObject sent = Body(1);
		assertEquals("1.0", sent.getString("version"));
		assertEquals(usecode, sent.getString("usecode"));
		assertEquals(5, sent.getInt("times"));
		assertEquals("learner", sent.getString("username"));
		assertEquals(0, GlobalData.Settings.GetLocalUseTimes());
	}

	@Test
	public void ServerAnswersChooseTheRoute() throws Exception {
		Launch();
		// A higher published version leads to UpgradeActivity. Raising lowest to the same value
		// makes 1.0 invalid as well, and that gives error type 4 rather than the upgrade screen.
		server.published = "1.1";
		assertTrue(Launch() instanceof UpgradeActivity);
		server.lowest = "1.1";
		assertEquals(4, ErrorType(Launch()));
	}

	@Test
	public void NoNetworkNoCardNoDatabaseGiveTheirErrors() throws Exception {
		// A plain file where VLearner/db belongs gives error 3.
		File db = new File(sdcard.getRoot(), "VLearner/db");
		db.getParentFile().mkdirs();
		db.createNewFile();
		assertEquals(3, ErrorType(Launch()));
		db.delete();
		// With no network the error is 1 and nothing reaches the server.
		Host.Network(-1, 0);
		assertEquals(1, ErrorType(Launch()));
		assertTrue(server.requests.isEmpty());
		// Unmounted storage gives 2 while the network is still off, so the storage check comes
		// before the network check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(2, ErrorType(Launch()));
	}

	@Test
	public void ServerErrorOrNoServerStillLeadsToTheMainScreen() throws Exception {
		Launch();
		// With lowest "x", AppServer.Compare throws in Integer.parseInt and the server answers
		// 500; the app still reaches main, as it does with the server stopped.
		server.lowest = "x";
		assertTrue(Launch() instanceof MainActivity);
		server.Stop();
		assertTrue(Launch() instanceof MainActivity);
	}

	@Test
	public void GuideSwipesPagesWithTheDotsAndStartsMain() {
		Activity first = Launch();
		LinearLayout dots = (LinearLayout) first.findViewById(R.id.llayout);
		android.view.View pager = first.findViewById(R.id.ScrollLayout);
		int width = pager.getWidth();
		long t = android.os.SystemClock.uptimeMillis();
		// A swipe from 90% to 20% of the pager's width; afterwards scrollX must equal exactly one
		// width, with dot 1 selected and dot 0 not.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width * 0.9f, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, width * 0.5f, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, width * 0.2f, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, width * 0.2f, 100, 0));
		// frames: drawing runs the pager's scroll animation
		for (int i = 0; i < 30; i++) {
			Host.Run(30);
			first.getWindow().getDecorView().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(width, 10, android.graphics.Bitmap.Config.ARGB_8888)));
		}
		assertEquals(width, pager.getScrollX());
		assertFalse(dots.getChildAt(0).isSelected());
		assertTrue(dots.getChildAt(1).isSelected());
		assertTrue(Click(first, R.id.startBtn) instanceof MainActivity);
	}

	@Test
	public void ErrorScreenContinueCountsAUse() {
		// With no network only the network view shows, and network_continue opens main and counts
		// one local use.
		Host.Network(-1, 0);
		Activity error = Launch();
		assertFalse(Shown(error, R.id.sd_error) || Shown(error, R.id.db_error) || Shown(error, R.id.upgrade_error));
		assertTrue(Click(error, R.id.network_continue) instanceof MainActivity);
		assertEquals(1, GlobalData.Settings.GetLocalUseTimes());
	}

	@Test
	public void ErrorAndUpgradeScreensDownloadTheApkAndOpenTheInstaller() throws Exception {
		// lowest 1.1 gives the error screen, whose down_button fetches the APK; the wait ends once
		// an outside intent has been sent.
		Launch();
		server.lowest = "1.1";
		Activity error = Launch();
		error.findViewById(R.id.down_button).performClick();
		Until(() -> !Host.outside.isEmpty());
		Installer(error);
		assertEquals("正在下载100%", ((TextView) error.findViewById(R.id.down_text)).getText().toString());

		// With lowest back at 1.0 and published at 1.1, the start reaches the upgrade screen.
		server.lowest = "1.0";
		server.published = "1.1";
		Activity upgrade = Launch();
		// Cleared so that Installer, which reads index 0, sees this screen's intent.
		Host.outside.clear();
		upgrade.findViewById(R.id.download).performClick();
		Until(() -> !Host.outside.isEmpty());
		Installer(upgrade);
		assertTrue(Click(upgrade, R.id.nexttime) instanceof MainActivity);
	}

	@Test
	public void FailedApkDownloadSaysSo() throws Exception {
		// The server is stopped after the upgrade screen is up, so the APK fetch fails, a toast
		// says so and both buttons are enabled again.
		Launch();
		server.published = "1.1";
		Activity upgrade = Launch();
		server.Stop();
		upgrade.findViewById(R.id.download).performClick();
		Until(() -> Toast() != null);
		assertEquals("下载失败，请稍候再试", Toast());
		assertTrue(upgrade.findViewById(R.id.download).isEnabled() && upgrade.findViewById(R.id.nexttime).isEnabled());
	}

	/**
	 * The first outside intent must open DownDir/VLearner.apk as an Android package archive, and
	 * that file must equal stubs/data/VLearner.apk byte for byte.
	 */
	private void Installer(Activity a) throws Exception {
		Intent install = Host.outside.get(0);
		File apk = new File(GlobalData.DownDir, "VLearner.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File("stubs/data/VLearner.apk").toPath()), Files.readAllBytes(apk.toPath())));
	}

	/**
	 * A recorded POST reads "path body", so everything after the first space is the JSON that was
	 * sent.
	 */
	private JSONObject Body(int i) throws Exception {
		String r = server.requests.get(i);
		return new JSONObject(r.substring(r.indexOf(' ') + 1));
	}

	/**
	 * The errortype extra, 0 if absent, indexes the view that must show: 1 network, 2 storage, 3
	 * database, 4 upgrade.
	 */
	private static int ErrorType(Activity a) {
		assertTrue(String.valueOf(a), a instanceof ErrorActivity);
		int type = a.getIntent().getIntExtra("errortype", 0);
		// The 0 entry keeps the array indexed directly by type.
		assertTrue(Shown(a, new int[] { 0, R.id.network_error, R.id.sd_error, R.id.db_error, R.id.upgrade_error }[type]));
		return type;
	}
}
