/*
 * Exercises the main screen and the store against the stub server. The tests add a store item and
 * check its tile, tile order and the new badge, then settings and exiting, and the fetch of a
 * newer splash. Others delete a media with or without its files, page through and filter the
 * store, and check the paid listing, server failures and the add panel. Results are checked on
 * screen and in the SQLite database through Count. HeldOpen scans the process's open file
 * descriptors.
 */
package com.lornero.vlearner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lornero.vlearner.code.GlobalData;
import com.lornero.vlearner.control.MediaItemCtrl;
import com.lornero.vlearner.control.NoMoreCtrl;
import com.lornero.vlearner.control.StoreItemCtrl;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;

/** The main screen, deleting a media, the store, adding a media. */
public class MainStoreTest extends AppTest {
	@Test
	public void AddAMediaFromTheStoreAndMainShowsIt() throws Exception {
		MainActivity main = ToMain();
		LinearLayout tiles = (LinearLayout) main.findViewById(R.id.item_container);
		// With no media added, the first child of the main screen is an image rather than a tile.
		assertTrue(tiles.getChildAt(0) instanceof ImageView);
		StoreActivity store = OpenStore(main);
		StoreItemCtrl item = Item(store, 0);
		assertEquals("Friends 老友记", item.dataName);
		item.performClick();
		assertTrue(Shown(store, R.id.add_panel));
		assertEquals("电视剧", Text(store, R.id.media_type_text));
		assertEquals("中级", Text(store, R.id.media_hard_text));
		assertEquals("视频（MP4）", Text(store, R.id.file_type_text));
		// dataTotalSize is shown as M after integer division by 1024.
		assertEquals("包含 2 个文件，共 " + item.dataTotalSize / 1024 + " M", Text(store, R.id.add_file_num));
		assertTrue(Click(store, R.id.add_big_button) instanceof MainActivity);
		MediaItemCtrl tile = (MediaItemCtrl) tiles.getChildAt(0);
		assertEquals("1015", tile.MediaInfoData.MediaID);
		assertEquals(View.VISIBLE, tile.findViewById(R.id.new_add).getVisibility());
		assertNotNull(((ImageView) tile.findViewById(R.id.display_image)).getDrawable());
		// A newly added media is stored with study_time -1 and its tile shows the new badge. The
		// next test checks that opening the media sets 0.
		assertEquals(1, Count("SELECT * FROM media_info WHERE media_id='1015' AND study_time=-1"));
		// The cover picture saved in PicDir must not stay open once the tile has shown it.
		assertFalse(HeldOpen(new File(GlobalData.PicDir, "1015")));
	}

	@Test
	public void TilesAreNewestFirstAndATapOpensTheContentAndClearsTheBadge() {
		MainActivity main = ToMain();
		AddFromStore(main, 0);
		AddFromStore(main, 1);
		LinearLayout tiles = (LinearLayout) main.findViewById(R.id.item_container);
		assertEquals(2, tiles.getChildCount());
		MediaItemCtrl newest = (MediaItemCtrl) tiles.getChildAt(0);
		// Media 1014 was added last and comes first, so tiles go newest first.
		assertEquals("1014", newest.MediaInfoData.MediaID);
		newest.performClick();
		assertTrue(Host.Run(300) instanceof ContentActivity);
		assertEquals(1, Count("SELECT * FROM media_info WHERE media_id='1014' AND study_time=0"));
	}

	@Test
	public void SettingsOpensAndBackTwiceExitsStoppingDownloads() {
		MainActivity main = ToMain();
		assertTrue(Click(main, R.id.set_button) instanceof SetActivity);
		// The settings screen is closed by finishing it directly.
		Host.Run(0).finish();
		AddFromStore(main, 0);
		((LinearLayout) main.findViewById(R.id.item_container)).getChildAt(0).performClick();
		// Visits a content screen and returns from it; the exit below must then have stopped a
		// service.
		Host.Run(300).findViewById(R.id.return_button).performClick();
		Host.Run(100);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first Back only shows a toast asking for a second press, and the second Back
		// finishes the screen.
		assertEquals("再按一次退出示例英语学习软件", Toast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
	}

	@Test
	public void NewerSplashIsFetchedAndShownAtTheNextStart() {
		ToMain();
		File splash = new File(GlobalData.DownDir, "splash");
		// Settings records version 1 only after the picture is saved, so waiting for it means the
		// file is complete.
		Until(() -> GlobalData.Settings.GetSplashVersion() == 1);
		assertTrue(splash.length() == new File("stubs/data/splash.jpg").length());
		server.requests.clear();
		Host.Launch();
		// On the next launch the splash screen shows the downloaded picture.
		assertNotNull(((ImageView) Host.Run(0).findViewById(R.id.display_image)).getDrawable());
		Host.Run(1500);
		// The stored version now matches, so no second download is requested.
		assertFalse(server.requests.toString().contains("splash.jpg"));
	}

	@Test
	public void DeleteAMediaWithOrWithoutItsFiles() throws Exception {
		MainActivity main = ToMain();
		AddFromStore(main, 0);
		AddFromStore(main, 1);
		File down = new File(GlobalData.DownDir, "1015/friends_s01e01.mp4");
		down.getParentFile().mkdirs();
		down.createNewFile();
		// Each media gets one file row with study_time 30, so each deletion's effect on its rows
		// can be seen.
		GlobalData.VlDb.execSQL("INSERT INTO file_info (file_id, media_id, file_name, file_path_type, study_time) VALUES (101501, '1015', 'friends_s01e01.mp4', 1, 30)");
		GlobalData.VlDb.execSQL("INSERT INTO file_info (file_id, media_id, file_name, file_path_type, study_time) VALUES (101401, '1014', 'lion_king.mp4', 1, 30)");
		LinearLayout tiles = (LinearLayout) main.findViewById(R.id.item_container);

		// Tile 1 is media 1015. Deleting it with its files removes the downloaded file and its
		// file_info rows.
		Delete(tiles.getChildAt(1), true);
		assertFalse(down.exists());
		assertEquals(0, Count("SELECT * FROM file_info WHERE media_id='1015'"));
		// Deleting 1014 without its files keeps its file row but resets study_time to 0.
		Delete(tiles.getChildAt(0), false);
		assertEquals(1, Count("SELECT * FROM file_info WHERE media_id='1014' AND study_time=0"));
		assertEquals(0, tiles.getChildCount());
		assertEquals(0, GlobalData.LocalMedia.size());
		// Both deletions also remove the tiles, the entries in GlobalData.LocalMedia and the
		// media_info rows.
		assertEquals(0, Count("SELECT * FROM media_info"));
	}

	@Test
	public void StorePagesByTimeAndEndsWithNoMore() {
		StoreActivity store = OpenStore(ToMain());
		LinearLayout items = (LinearLayout) store.findViewById(R.id.item_container);
		// The first page holds 10 items, and each item's cover is saved in PicDir under its media
		// ID.
		assertEquals(10, items.getChildCount());
		assertTrue(new File(GlobalData.PicDir, "1015").exists());
		ScrollToEnd(store);
		// Scrolling to the end loads a second page of 2 items, the last of which is 1001.
		Until(() -> items.getChildCount() == 12);
		assertEquals("1001", Item(store, 11).dataID);
		ScrollToEnd(store);
		// A third scroll finds nothing more and appends a NoMoreCtrl. Only two GetLatestMedia
		// requests may be made, so reaching the end fetches nothing further.
		assertTrue(items.getChildAt(12) instanceof NoMoreCtrl);
		Host.Run(300);
		assertEquals(2, server.requests.stream().filter(r -> r.contains("GetLatestMedia")).count());
	}

	@Test
	public void StoreMenusFilterByTypeAndLevel() {
		StoreActivity store = OpenStore(ToMain());
		store.findViewById(R.id.select_sort).performClick();
		((ListView) store.findViewById(R.id.sort_list)).performItemClick(null, 0, 0);
		Host.Run(500);
		assertEquals(10, ((LinearLayout) store.findViewById(R.id.item_container)).getChildCount());
		assertEquals("1015", Item(store, 0).dataID);
		store.findViewById(R.id.select_type).performClick();
		ListView types = (ListView) store.findViewById(R.id.type_list);
		assertTrue(types.isShown());
		// Type option 1 narrows the list to the 2 items whose dataType is 1.
		types.performItemClick(null, 1, 1);
		Until(() -> Item(store, 0) != null && Item(store, 0).dataType == 1);
		assertEquals(2, ((LinearLayout) store.findViewById(R.id.item_container)).getChildCount());
		store.findViewById(R.id.select_hard).performClick();
		((ListView) store.findViewById(R.id.hard_list)).performItemClick(null, 3, 3);
		Until(() -> ((LinearLayout) store.findViewById(R.id.item_container)).getChildCount() == 1);
		assertEquals("1007", Item(store, 0).dataID);
	}

	@Test
	public void OnlyTheLastChoiceFillsTheListAndATapOnAClosingMenuCounts() {
		StoreActivity store = OpenStore(ToMain());
		View select = store.findViewById(R.id.select_type);
		ListView types = (ListView) store.findViewById(R.id.type_list);
		select.performClick();
		// Two type choices are made in quick succession. Only the second one's list (type 2,
		// holding 1015) may remain, without items from the first.
		types.performItemClick(null, 1, 1);
		select.performClick();
		types.performItemClick(null, 2, 2);
		Host.Run(1000);
		LinearLayout items = (LinearLayout) store.findViewById(R.id.item_container);
		assertEquals(1, items.getChildCount());
		assertEquals("1015", Item(store, 0).dataID);
		// Two clicks on the selector leave the menu closing when the item is tapped, and that
		// choice of type 7 must still apply.
		select.performClick();
		select.performClick();
		types.performItemClick(null, 7, 7);
		Until(() -> Item(store, 0) != null && Item(store, 0).dataType == 7);
		assertEquals(2, items.getChildCount());
	}

	@Test
	public void PayingUserSeesPaidMediaAndAServerErrorIsToldOf() {
		MainActivity main = ToMain();
		// Login state 2 makes the store call GetLatestMedia2, whose list has 1008 at position 7.
		GlobalData.Settings.SetLoginState(2);
		StoreActivity store = OpenStore(main);
		assertTrue(server.requests.toString().contains("GetLatestMedia2"));
		assertEquals("1008", Item(store, 7).dataID);
		store.findViewById(R.id.return_button).performClick();
		Host.Run(100);
		// With the server stopped, the next store load fails with the "problem loading data"
		// toast.
		server.Stop();
		main.findViewById(R.id.add_button).performClick();
		Until(() -> Toast() != null);
		assertEquals("加载数据出现问题", Toast());
	}

	@Test
	public void AddedItemIsMaskedAndThePanelCloses() {
		MainActivity main = ToMain();
		AddFromStore(main, 0);
		StoreActivity store = OpenStore(main);
		Item(store, 0).performClick();
		// An item already on the main screen is masked, and the add button is disabled for it.
		assertEquals(View.VISIBLE, Item(store, 0).findViewById(R.id.add_mask).getVisibility());
		assertFalse(store.findViewById(R.id.add_big_button).isEnabled());
		store.findViewById(R.id.add_close_button).performClick();
		assertFalse(Shown(store, R.id.add_panel));
		Item(store, 1).performClick();
		// While the panel is open, Back closes the panel instead of leaving the store.
		store.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(Shown(store, R.id.add_panel));
		assertFalse(store.isFinishing());
	}

	private StoreActivity OpenStore(MainActivity main) {
		StoreActivity store = (StoreActivity) Click(main, R.id.add_button);
		Until(() -> Item(store, 0) != null);
		return store;
	}

	private static StoreItemCtrl Item(StoreActivity store, int i) {
		View v = ((LinearLayout) store.findViewById(R.id.item_container)).getChildAt(i);
		return v instanceof StoreItemCtrl ? (StoreItemCtrl) v : null;
	}

	private static void ScrollToEnd(StoreActivity store) {
		ScrollView scroll = (ScrollView) store.findViewById(R.id.scroll_view);
		Host.Run(100);
		// Scrolls far past the content and then sends a move event, as a finger drag would.
		scroll.scrollTo(0, 100000);
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0));
	}

	private void Delete(View tile, boolean files) {
		tile.performLongClick();
		// The long click opens a confirmation dialog with a checkbox for also deleting the files.
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dlg.findViewById(R.id.del_file)).setChecked(files);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.Run(100);
	}

	private static String Text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Whether the app holds the file open. */
	static boolean HeldOpen(File f) throws Exception {
		// Resolves links so that the path can be compared with the targets read from
		// /proc/self/fd, which exists only on Linux.
		java.nio.file.Path path = f.toPath().toRealPath();
		try (java.util.stream.Stream<java.nio.file.Path> fds = java.nio.file.Files.list(java.nio.file.Paths.get("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					return java.nio.file.Files.readSymbolicLink(fd).equals(path);
				} catch (java.io.IOException e) {
					// A descriptor that closes between listing and reading counts as no match.
					return false;
				}
			});
		}
	}

	static int Count(String sql) {
		Cursor c = GlobalData.VlDb.rawQuery(sql, null);
		int n = c.getCount();
		// Only the row count is needed, so the cursor is closed at once.
		c.close();
		return n;
	}
}
