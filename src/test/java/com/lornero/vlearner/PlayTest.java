/*
 * Drives the player screen end to end under Robolectric. Each test reaches a PlayActivity through
 * the private Player helper, which goes from the main screen to adding a store item, downloading
 * one of its file rows and pressing study. Before the study press, Player registers the downloaded
 * path with ShadowMediaPlayer so the shadow player has a duration for it. The tests then act on
 * the player's views (the play check box, seek bar, sentence rows, mode dialog, touch events).
 * They read back shown text, the seek bar's progress as the playing position, the rows' playing
 * markers, saved settings and database rows.
 */
package com.lornero.vlearner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornero.vlearner.code.GlobalData;
import com.lornero.vlearner.control.MediaContentCtrl;
import com.lornero.vlearner.control.ScriptItemCtrl;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.Host;

/** Play and study with the subtitles. */
public class PlayTest extends AppTest {
	@Test
	public void PlayAFileWithItsSubtitlesAndKeepTheStudyTime() {
		PlayActivity play = Player(0, 0);
		// Together these two checks require the subtitle script to be present under its own name,
		// with no .temp file left beside it, by the time Player returns.
		assertTrue(new File(GlobalData.ScriptDir, "friends_s01e01.script").exists());
		assertFalse(new File(GlobalData.ScriptDir, "friends_s01e01.script.temp").exists());
		LinearLayout script = (LinearLayout) play.findViewById(R.id.script_container);
		// This script gives six rows, and each row carries num, eng and chi text views, as the
		// checks on row 0 show.
		assertEquals(6, script.getChildCount());
		assertEquals("1", Text(script.getChildAt(0), R.id.num));
		assertEquals("Where are we going?", Text(script.getChildAt(0), R.id.eng));
		assertEquals("我们要去哪儿？", Text(script.getChildAt(0), R.id.chi));
		// a drag on the seek bar before the media is ready
		android.widget.SeekBar seek = (android.widget.SeekBar) play.findViewById(R.id.play_progress);
		// Both listener calls go through the ShadowSeekBar with the progress left untouched;
		// playback started afterwards must still reach the checks below.
		Shadows(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
		Shadows(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		play.findViewById(R.id.play_check).performClick();
		// Two seconds after play is pressed the first sentence is current, so the big English line
		// and row 0's playing marker both point at it; end_time shows the length in hours, minutes
		// and seconds.
		Host.Run(2000);
		assertEquals("0:00:25", Text(play, R.id.end_time));
		assertEquals("Where are we going?", Text(play, R.id.eng_script));
		assertTrue(script.getChildAt(0).findViewById(R.id.playing).isShown());
		// Back is sent with a null event, and the activity Host.Run then gives must be the content
		// screen; study time of at least 1 must by then be stored in both the file_info and
		// media_info rows.
		play.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		ContentActivity content = (ContentActivity) Host.Run(300);
		assertEquals(1, MainStoreTest.Count("SELECT * FROM file_info WHERE file_name='friends_s01e01.mp4' AND study_time>=1"));
		assertEquals(1, MainStoreTest.Count("SELECT * FROM media_info WHERE media_id='1015' AND study_time>=1"));
		assertTrue(((TextView) content.findViewById(R.id.progress_text)).getText().toString().startsWith("已学习"));
		// Requests are cleared so that the second study press can be checked to send nothing:
		// reopening the player for a file already studied must not fetch the script again.
		server.requests.clear();
		content.findViewById(R.id.study_button).performClick();
		PlayActivity again = (PlayActivity) Host.Run(300);
		Until(() -> again.findViewById(R.id.play_check).isEnabled());
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void LoopModeRepeatsASentenceSkipsTheGapAndMovesByButtonsAndTaps() {
		// Study mode 2 with 2 loops; the mode label must read 单句循环 for this mode.
		PlayActivity play = Player(0, 0, 2, 2);
		assertEquals("单句循环", Text(play, R.id.study_mode));
		LinearLayout script = (LinearLayout) play.findViewById(R.id.script_container);
		// Tapping row 0 plays the first sentence; the position rising past 3500 and then falling
		// below it again is the jump back to the sentence start, and the English line still shows
		// that sentence.
		script.getChildAt(0).performClick();
		Until(() -> Position(play) > 3500);
		Until(() -> Position(play) < 3500);
		assertEquals("Where are we going?", Text(play, R.id.eng_script));
		// Once the position passes 4600 it must already be inside 5251 to 8613, the bounds used
		// for the second sentence, so the player jumped over the gap instead of playing through
		// it; only row 1 then shows its marker.
		Until(() -> Position(play) > 4600);
		assertTrue(Position(play) > 5251 && Position(play) < 8613);
		assertTrue(script.getChildAt(1).findViewById(R.id.playing).isShown());
		assertFalse(script.getChildAt(0).findViewById(R.id.playing).isShown());
		// next_sen moves on to the third sentence (row 2, past 9052); prev_sen then brings the
		// position back into the second sentence's bounds.
		play.findViewById(R.id.next_sen).performClick();
		Host.Run(500);
		assertTrue(Position(play) > 9052);
		assertTrue(script.getChildAt(2).findViewById(R.id.playing).isShown());
		play.findViewById(R.id.prev_sen).performClick();
		Host.Run(500);
		assertTrue(Position(play) > 5251 && Position(play) < 8613);
		// Tapping the last row, index 5, jumps past 22732 and shows that sentence's English text.
		script.getChildAt(5).performClick();
		Host.Run(500);
		assertTrue(Position(play) > 22732);
		assertEquals("That's a great idea!", Text(play, R.id.eng_script));
	}

	@Test
	public void SwitchingToLoopModeRepeatsTheSentencePlaying() {
		// Mode 1 with 2 loops; after play passes 1000 ms, mode 2 is chosen through the dialog's
		// radio button and positive button.
		PlayActivity play = Player(0, 0, 1, 2);
		play.findViewById(R.id.play_check).performClick();
		Until(() -> Position(play) > 1000);
		play.findViewById(R.id.study_mode).performClick();
		android.app.AlertDialog dlg = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		dlg.findViewById(R.id.study_mode_2).performClick();
		dlg.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Until(() -> Position(play) > 3500);
		Until(() -> Position(play) < 3500);
		// After the position passes 3500 and falls back, it must be at least 717, the start used
		// for the first sentence, so the loop repeats the sentence that was playing when the mode
		// changed.
		assertTrue(Position(play) >= 717 && Position(play) < 3500);
		assertEquals("Where are we going?", Text(play, R.id.eng_script));
	}

	@Test
	public void TheEndGoesBackToTheFirstSentenceAndStops() {
		PlayActivity play = Player(0, 0);
		play.findViewById(R.id.play_check).performClick();
		Host.Run(500);
		android.widget.SeekBar seek = (android.widget.SeekBar) play.findViewById(R.id.play_progress);
		// The listener's stop-tracking call follows setProgress as it would at the end of a drag;
		// 24500 is past the start of the last row (22732).
		seek.setProgress(24500);
		Shadows(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		Host.Run(500);
		assertTrue(Position(play) > 24500);
		// Another 1500 ms runs past the end: the play box must be unchecked, the position back at
		// 0 and the start time at 0:00:00.
		Host.Run(1500);
		assertFalse(((CheckBox) play.findViewById(R.id.play_check)).isChecked());
		assertEquals(0, Position(play));
		assertEquals("0:00:00", Text(play, R.id.start_time));
	}

	@Test
	public void LinesAndModeChoicesAreSaved() {
		// Turning off both lines hides both script views, and choosing mode 2 makes next_sen
		// visible.
		PlayActivity play = Player(0, 0);
		play.findViewById(R.id.show_eng).performClick();
		play.findViewById(R.id.show_chi).performClick();
		assertEquals(View.GONE, play.findViewById(R.id.eng_script).getVisibility());
		assertEquals(View.GONE, play.findViewById(R.id.chi_script).getVisibility());
		play.findViewById(R.id.study_mode).performClick();
		android.app.AlertDialog dlg = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		dlg.findViewById(R.id.study_mode_2).performClick();
		dlg.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Host.Run(100);
		assertEquals(View.VISIBLE, play.findViewById(R.id.next_sen).getVisibility());
		// The stored values are read through a newly built SettingStruct, not through
		// GlobalData.Settings.
		com.lornero.vlearner.code.SettingStruct saved = new com.lornero.vlearner.code.SettingStruct();
		assertFalse(saved.GetShowEng() || saved.GetShowChi());
		assertEquals(2, saved.GetStudyMode());
	}

	@Test
	public void TouchesHideTheControlsAndPinchTheText() {
		PlayActivity play = Player(0, 0);
		View video = play.findViewById(R.id.player_view);
		long t = android.os.SystemClock.uptimeMillis();
		// A tap that moves 2 pixels in 50 ms hides control_panel.
		video.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, 50, 0));
		video.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 52, 50, 0));
		assertEquals(View.GONE, play.findViewById(R.id.control_panel).getVisibility());
		// Pinch: the two fingers start 20 pixels apart (100 and 120) and end 140 apart (60 and
		// 200); afterwards the English line must be 16 sp, converted to pixels with scaledDensity
		// for the comparison.
		Touch(video, android.view.MotionEvent.ACTION_DOWN, 100, 100, 120);
		// Pointer index 1 is packed into the action with ACTION_POINTER_INDEX_SHIFT, so the
		// pointer-down and pointer-up events refer to the second finger.
		Touch(video, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 120);
		Touch(video, android.view.MotionEvent.ACTION_POINTER_UP | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 100, 200);
		Touch(video, android.view.MotionEvent.ACTION_UP, 60, 100, 200);
		assertEquals(16 * play.getResources().getDisplayMetrics().scaledDensity, ((TextView) play.findViewById(R.id.eng_script)).getTextSize(), 0.01);
		// show_script must request landscape; the test then changes the configuration itself,
		// after which script_region is hidden.
		play.findViewById(R.id.show_script).performClick();
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, play.getRequestedOrientation());
		// the device turns and hands the new configuration to the activity, which keeps it (configChanges)
		org.robolectric.RuntimeEnvironment.setQualifiers("+land");
		play.onConfigurationChanged(play.getResources().getConfiguration());
		assertEquals(View.GONE, play.findViewById(R.id.script_region).getVisibility());
	}

	@Test
	public void TheAutoStopClockEndsPlayback() {
		PlayActivity play = Player(0, 0);
		java.util.Date now = new java.util.Date(System.currentTimeMillis());
		// The auto-stop time is set to the current hour and minute before play, so the time is
		// already reached when playback runs; a toast says so and the activity finishes.
		GlobalData.Settings.SetAutoStopTime(now.getHours(), now.getMinutes());
		play.findViewById(R.id.play_check).performClick();
		Host.Run(1000);
		assertEquals("自动停止时间到了", Toast());
		assertTrue(play.isFinishing());
	}

	@Test
	public void ASubtitleTheServerLacksIsToldOfAndPlayStaysOff() {
		PlayActivity play = Player(9, 1);
		Until(() -> Toast() != null);
		assertEquals("无法获得字幕", Toast());
		assertFalse(play.findViewById(R.id.play_check).isEnabled());
	}

	/**
	 * Builds a two-pointer event with both fingers on row y, pointer 0 at x0 and pointer 1 at x1,
	 * with precision 1 and zero meta, button, device, edge, source and flag values.
	 */
	private static void Touch(View v, int action, float x0, float y, float x1) {
		android.view.MotionEvent.PointerProperties[] props = { new android.view.MotionEvent.PointerProperties(), new android.view.MotionEvent.PointerProperties() };
		// Pointer 0 keeps the default id 0, so the ids match the pointer indices.
		props[1].id = 1;
		android.view.MotionEvent.PointerCoords[] coords = { new android.view.MotionEvent.PointerCoords(), new android.view.MotionEvent.PointerCoords() };
		coords[0].x = x0;
		coords[0].y = y;
		coords[1].x = x1;
		coords[1].y = y;
		long t = android.os.SystemClock.uptimeMillis();
		// Down time and event time are both now, so successive calls carry no elapsed time between
		// them.
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static org.robolectric.shadows.ShadowSeekBar Shadows(android.widget.SeekBar seek) {
		return org.robolectric.Shadows.shadowOf(seek);
	}

	/**
	 * The seek bar's progress is used as the playing position; the tests compare it with
	 * millisecond-scale values such as 3500.
	 */
	private static int Position(PlayActivity play) {
		return ((android.widget.SeekBar) play.findViewById(R.id.play_progress)).getProgress();
	}

	/**
	 * Defaults to study mode 1 and a loop count of 0.
	 */
	private PlayActivity Player(int item, int row) {
		return Player(item, row, 1, 0);
	}

	/** From the main screen: adds store item i, downloads its file row and starts studying it. */
	private PlayActivity Player(int item, int row, int mode, int loops) {
		// Mode and loop count are written to GlobalData.Settings before the player is opened.
		MainActivity main = ToMain();
		GlobalData.Settings.SetStudyMode(mode);
		GlobalData.Settings.SetLoopTime(loops);
		AddFromStore(main, item);
		ContentActivity content = ContentDownloadTest.Open(main);
		MediaContentCtrl file = ContentDownloadTest.Row(content, row);
		Until(() -> ContentDownloadTest.Shown(file, R.id.download_button));
		file.findViewById(R.id.download_button).performClick();
		Until(() -> ContentDownloadTest.Shown(file, R.id.study_button));
		String path = new File(GlobalData.DownDir, GlobalData.MediaInfoData.MediaID + "/" + file.FileInfoData.FileName).getPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(file.FileInfoData.FileTime, 0));
		file.findViewById(R.id.study_button).performClick();
		// The activity Host.Run gives after the study press is taken as the player, and waiting
		// for play_check to become enabled marks it ready.
		PlayActivity play = (PlayActivity) Host.Run(300);
		Until(() -> play.findViewById(R.id.play_check).isEnabled());
		return play;
	}

	/**
	 * There are two overloads because View and Activity share no supertype declaring findViewById.
	 */
	private static String Text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String Text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
