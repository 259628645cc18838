/*
 * Checks the settings screen by opening rows of its two lists and acting on the screen each row
 * brings up. The shown value of a row is read back from the list adapter, and the saved value is
 * read from a newly built SettingStruct. Row opens an item by list and index, and Return presses a
 * screen's return button; each hands back the activity Host.Run gives after 200 ms. The feedback
 * and login tests work against server: its recorded requests and feedback show what the app sent,
 * and Stop makes later calls fail.
 */
package com.lornero.vlearner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lornero.vlearner.code.GlobalData;
import com.lornero.vlearner.code.MD5;
import com.lornero.vlearner.code.SettingStruct;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;

/** The settings list and its screens, about, feedback, recommended apps, contact, login. */
public class SettingsTest extends AppTest {
	@Test
	public void SettingsListShowsTheValuesAndRefreshesOnReturn() {
		SetActivity set = Settings();
		// From index 2 on, row labels alternate with their values: loop count, download option,
		// auto-stop, then the about row and the version.
		assertEquals("[单句循环次数, 无限次, 下载视音频, 所有环境下, 自动停止播放, 无]", Host.Texts(set).subList(2, 8).toString());
		assertEquals("[关于示例英语学习软件, 1.0]", Host.Texts(set).subList(8, 10).toString());
		Activity loop = Row(set, R.id.set_part1, 0);
		assertTrue(loop instanceof SetLoopTimeActivity);
		// Choosing looptime3 is saved at once, before the screen is left; the list shows 3次 only
		// after Return, and reopening the row shows that radio button checked.
		loop.findViewById(R.id.looptime3).performClick();
		assertEquals(3, new SettingStruct().GetLoopTime());
		Return(loop);
		assertEquals("3次", Value(set, R.id.set_part1, 0));
		assertTrue(((RadioButton) Row(set, R.id.set_part1, 0).findViewById(R.id.looptime3)).isChecked());
	}

	@Test
	public void DownloadOptionAndClockAreSavedAtOnce() {
		SetActivity set = Settings();
		Activity option = Row(set, R.id.set_part1, 1);
		// down_op_3 is saved as 3, and the list shows it as 仅WIFI.
		option.findViewById(R.id.down_op_3).performClick();
		assertEquals(3, new SettingStruct().GetDownloadOption());
		Return(option);
		assertEquals("仅WIFI", Value(set, R.id.set_part1, 1));

		Activity clock = Row(set, R.id.set_part1, 2);
		TimePicker picker = (TimePicker) clock.findViewById(R.id.time_picker);
		// setclock1 turns the clock on, and the picker's time is stored as minutes since midnight:
		// 22 * 60 + 5 = 1325.
		clock.findViewById(R.id.setclock1).performClick();
		picker.setHour(22);
		picker.setMinute(5);
		assertEquals(22 * 60 + 5, new SettingStruct().GetAutoStopTime());
		Return(clock);
		// The list shows the minute unpadded, 22:5, and reopening the row puts the hour back into
		// the picker.
		assertEquals("22:5", Value(set, R.id.set_part1, 2));
		clock = Row(set, R.id.set_part1, 2);
		assertEquals(22, (int) ((TimePicker) clock.findViewById(R.id.time_picker)).getHour());
		// setclock0 stores 10000, above 1439 (23 * 60 + 59), the largest minute of a day.
		clock.findViewById(R.id.setclock0).performClick();
		assertEquals(10000, new SettingStruct().GetAutoStopTime());
	}

	@Test
	public void AboutContactAndRecommendedAppsOpenTheirPages() {
		SetActivity set = Settings();
		Activity about = Row(set, R.id.set_part2, 0);
		assertEquals("1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		// The home button's intent is the first one in Host.outside.
		about.findViewById(R.id.home_button).performClick();
		Host.Run(100);
		assertEquals("http://www.homepage.example", Host.outside.get(0).getData().toString());
		Return(about);
		Activity contact = Row(set, R.id.set_part2, 3);
		assertTrue(contact instanceof ContactActivity);
		assertTrue(Return(contact) instanceof SetActivity);
		// Row 2 lists 6 apps; tapping position 4 sends the second outside intent, an ACTION_VIEW
		// of that app's page.
		Activity apps = Row(set, R.id.set_part2, 2);
		ListView list = (ListView) apps.findViewById(R.id.app_container);
		assertEquals(6, list.getCount());
		list.performItemClick(null, 4, 4);
		Host.Run(100);
		Intent view = Host.outside.get(1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://jp.vendor.example", view.getData().toString());
	}

	@Test
	public void FeedbackIsRefusedWhenEmptySentOtherwiseAndKeptOnError() {
		// The row at index 1 is the feedback screen; an empty submit is refused with a toast.
		Activity question = Row(Settings(), R.id.set_part2, 1);
		EditText text = (EditText) question.findViewById(R.id.feedback);
		question.findViewById(R.id.submit_button).performClick();
		assertEquals("请输入您的意见", Toast());
		text.setText("More films, please");
		question.findViewById(R.id.submit_button).performClick();
		// Both the server having the text and the field being cleared are awaited; the stored
		// entry is the use code, a colon and the text.
		Until(() -> !server.feedback.isEmpty() && text.length() == 0);
		assertEquals(GlobalData.UseCode + ": More films, please", server.feedback.get(0));
		assertEquals("成功提交意见，感谢您的支持。我们会尽快处理。", Toast());
		text.setText("Again");
		server.Stop();
		// With the server stopped, the same press gives the error toast, leaves the text in the
		// field and adds nothing to feedback.
		question.findViewById(R.id.submit_button).performClick();
		Until(() -> "提交意见出现问题，请稍候再试".equals(Toast()));
		assertEquals("Again", text.getText().toString());
		assertEquals(1, server.feedback.size());
	}

	@Test
	public void LoginChecksTheUserAndPasswordThenBindsTheUseCode() throws Exception {
		SetActivity set = Settings();
		Activity login = Row(set, R.id.set_part2, 4);
		// Before any sign-in the screen shows not_login_tip.
		assertTrue(Shown(login, R.id.not_login_tip));
		((EditText) login.findViewById(R.id.username_text)).setText("learner");
		// With only the user name filled in, the press is refused by a toast, and 200 ms later no
		// Login.asmx request has been made.
		login.findViewById(R.id.login_button).performClick();
		assertEquals("用户名和密码不能为空", Toast());
		Host.Run(200);
		assertEquals(0, Requests("Login.asmx"));
		// An unknown user and a wrong password each give their own toast, and the button is
		// enabled again afterwards.
		assertEquals("用户名不存在，请到http://www.vendor.example注册", SignIn(login, "nobody", "english"));
		assertEquals("密码不正确", SignIn(login, "learner", "wrong"));
		assertTrue(login.findViewById(R.id.login_button).isEnabled());
		SignIn(login, "learner", "english");
		// The password is sent as MD5.getMD5 of the typed text.
		assertTrue(server.requests.toString().contains("\"Password\":\"" + MD5.getMD5("english") + "\""));
		// Success opens a dialog; by then the name is written to DbDir/username, the login state
		// is 1, and a request binding the user to this use code has been sent.
		Until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("learner", new String(Files.readAllBytes(new File(GlobalData.DbDir, "username").toPath())));
		assertEquals(1, new SettingStruct().GetLoginState());
		assertTrue(server.requests.toString().contains("{\"username\":\"learner\",\"usecode\":\"" + GlobalData.UseCode + "\"}"));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.Run(300);
		// Back in the list the row reads 已登录, and reopening it shows login_tip with the name
		// filled in.
		assertEquals("已登录", Value(set, R.id.set_part2, 4));
		login = Row(set, R.id.set_part2, 4);
		assertTrue(Shown(login, R.id.login_tip));
		assertEquals("learner", ((TextView) login.findViewById(R.id.username_text)).getText().toString());
	}

	@Test
	public void PayingUserGetsState2AndSigningInElsewhereState3() throws Exception {
		SetActivity set = Settings();
		server.SetPaying("teacher");
		Activity login = Row(set, R.id.set_part2, 4);
		SignIn(login, "teacher", "welcome");
		Until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(2, new SettingStruct().GetLoginState());
		// Another use code is then bound to the same user directly, so the next Launch finds this
		// device's code no longer matches and the state becomes 3, shown by other_login_tip.
		Post("SetUserUseCode", new JSONObject().put("username", "teacher").put("usecode", "another device"));
		Launch();
		assertEquals(3, GlobalData.Settings.GetLoginState());
		assertTrue(Shown(Row(Settings(), R.id.set_part2, 4), R.id.other_login_tip));
	}

	private String SignIn(Activity login, String user, String password) {
		((EditText) login.findViewById(R.id.username_text)).setText(user);
		((EditText) login.findViewById(R.id.password_text)).setText(password);
		// Both shadows are reset so the wait below cannot be ended by a dialog or toast from an
		// earlier attempt.
		ShadowAlertDialog.reset();
		org.robolectric.shadows.ShadowToast.reset();
		login.findViewById(R.id.login_button).performClick();
		// && binds tighter than ||: the wait ends on a toast other than the 正在登录 one, or on any
		// dialog. After a dialog, the returned toast can be null or still 正在登录.
		Until(() -> Toast() != null && !"正在登录".equals(Toast()) || ShadowAlertDialog.getLatestAlertDialog() != null);
		return Toast();
	}

	/**
	 * Counts the recorded requests whose path or body contains part.
	 */
	private long Requests(String part) {
		return server.requests.stream().filter(r -> r.contains(part)).count();
	}

	private SetActivity Settings() {
		return (SetActivity) Click(ToMain(), R.id.set_button);
	}

	private static Activity Row(SetActivity set, int list, int i) {
		ListView l = (ListView) set.findViewById(list);
		// getChildAt counts visible children, so child i matches position i only while the list is
		// not scrolled.
		l.performItemClick(l.getChildAt(i), i, i);
		return Host.Run(200);
	}

	/**
	 * Reads select_value from the adapter's item map, which is the data behind the row rather than
	 * its drawn text.
	 */
	private static String Value(SetActivity set, int list, int i) {
		return (String) ((java.util.Map<?, ?>) ((ListView) set.findViewById(list)).getAdapter().getItem(i)).get("select_value");
	}

	private static Activity Return(Activity a) {
		a.findViewById(R.id.return_button).performClick();
		return Host.Run(200);
	}
}
