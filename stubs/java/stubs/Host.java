/*
 * Stand-in for the device and Android's activity manager, which Robolectric (the app's host here)
 * leaves to its caller: the SD card, the network, the bound DownloadService, window focus, and
 * opening each activity the app starts, handing results back as Android does. Used by AppStart
 * and the tests.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lornero.vlearner.DownloadService;
import com.lornero.vlearner.SplashActivity;
import com.lornero.vlearner.code.GlobalData;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class Host {
	static AppServer server;
	/** The open activities, the top one last, with who started each and the intent when for a result. */
	static final List<Activity> stack = new ArrayList<Activity>();
	static final List<Activity> parents = new ArrayList<Activity>();
	static final List<Intent> requests = new ArrayList<Intent>();
	/** Intents for other apps (installer, browser): recorded, not opened. */
	public static final List<Intent> outside = new ArrayList<Intent>();
	public static DownloadService service;

	/** Mounts the SD card at sdcard, joins WIFI, binds a DownloadService and points the app at the stubs/ server. */
	public static AppServer Start(File sdcard) throws Exception {
		if (server != null)
			server.Stop();
		server = new AppServer(new File("stubs/data")).Start();
		GlobalData.ServerHost = server.Url();
		GlobalData.LoginHost = server.Url();
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Network(ConnectivityManager.TYPE_WIFI, 0);
		Context app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
		stack.clear();
		parents.clear();
		requests.clear();
		outside.clear();
		return server;
	}

	/** type -1: no network; else a connected network of that type and mobile subtype. */
	public static void Network(int type, int subtype) {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
	}

	public static final int SLOW = TelephonyManager.NETWORK_TYPE_EDGE, FAST = TelephonyManager.NETWORK_TYPE_UMTS;

	/** Starts the launcher activity as the launcher does: created, shown and focused. */
	public static Activity Launch() {
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
		c.windowFocusChanged(true);
		Push(c.get(), null, null);
		return c.get();
	}

	/** Runs the main looper in step with real time for millis, opening what the app starts; gives the top activity. */
	public static Activity Run(long millis) {
		return Until(() -> false, millis);
	}

	/** Runs as Run does until done holds or millis have passed. */
	public static Activity Until(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// Robolectric keeps one list of started activities: the topmost one not finishing started them
			IntentForResult started;
			while (!stack.isEmpty() && (started = shadowOf(stack.get(0)).getNextStartedActivityForResult()) != null) {
				Activity a = stack.get(stack.size() - 1);
				for (int i = stack.size() - 1; i >= 0 && a.isFinishing(); i--)
					a = stack.get(i);
				ComponentName cn = started.intent.getComponent();
				if (cn == null || !cn.getPackageName().equals(a.getPackageName())) {
					outside.add(started.intent);
					continue;
				}
				try {
					Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
					Push(Robolectric.buildActivity(cls, started.intent).setup().get(), a, started.requestCode >= 0 ? started.intent : null);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				Activity a = stack.get(i);
				if (!a.isFinishing())
					continue;
				Activity parent = parents.get(i);
				if (requests.get(i) != null)
					shadowOf(parent).receiveResult(requests.get(i), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				stack.remove(i);
				parents.remove(i);
				requests.remove(i);
			}
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	private static void Push(Activity a, Activity parent, Intent request) {
		stack.add(a);
		parents.add(parent);
		requests.add(request);
	}

	/** The texts a user sees on the activity, in screen order. */
	public static List<String> Texts(Activity a) {
		List<String> texts = new ArrayList<String>();
		Collect(a.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void Collect(View v, List<String> texts) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() != 0)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				Collect(((ViewGroup) v).getChildAt(i), texts);
	}
}
