package com.lornero.vlearner;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.lornero.vlearner.control.StoreItemCtrl;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.AppServer;
import stubs.Host;

/** Each test starts with a fresh SD card, WIFI and a fresh stubs/ server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Rule
	public TemporaryFolder sdcard = new TemporaryFolder();
	protected AppServer server;

	@Before
	public void StartHost() throws Exception {
		server = Host.Start(sdcard.getRoot());
		// the first commit's cursors are left to the garbage collector: no leak reports
		dalvik.system.CloseGuard.setEnabled(false);
		if (System.getProperty("log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
	}

	/** Starts the app from its launcher and runs it until it leaves the splash screen. */
	protected Activity Launch() {
		Host.Launch();
		return Host.Until(() -> !(Top() instanceof SplashActivity), 5000);
	}

	/** Starts the app and goes on past the first-run guide to the main screen. */
	protected MainActivity ToMain() {
		Activity a = Launch();
		if (a instanceof FirstActivity)
			a = Click(a, R.id.startBtn);
		return (MainActivity) a;
	}

	/** Adds the store's item i to the main screen. */
	protected void AddFromStore(MainActivity main, int i) {
		StoreActivity store = (StoreActivity) Click(main, R.id.add_button);
		LinearLayout items = (LinearLayout) store.findViewById(R.id.item_container);
		Until(() -> items.getChildAt(i) instanceof StoreItemCtrl);
		items.getChildAt(i).performClick();
		Click(store, R.id.add_big_button);
	}

	protected Activity Top() {
		return Host.Run(0);
	}

	/** Clicks the view and runs the app until it settles on a screen. */
	protected Activity Click(Activity a, int id) {
		a.findViewById(id).performClick();
		return Host.Run(300);
	}

	protected Activity Until(BooleanSupplier done) {
		return Host.Until(done, 5000);
	}

	/** Calls the stubs/ server as another device would. */
	protected void Post(String call, org.json.JSONObject body) throws Exception {
		org.apache.http.client.methods.HttpPost post = new org.apache.http.client.methods.HttpPost(server.Url() + "Services/VLearner/app.asmx/" + call);
		post.setEntity(new org.apache.http.entity.StringEntity(body.toString(), "utf8"));
		new org.apache.http.impl.client.DefaultHttpClient().execute(post);
	}

	protected static boolean Shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected static String Toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
