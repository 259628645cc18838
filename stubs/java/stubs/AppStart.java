/*
 * Starts the app under Robolectric, its host here, as a user's launcher would: the stubs/ server on
 * 127.0.0.1, the SD card in target/sdcard (kept between starts), WIFI, then SplashActivity. It
 * prints the screen the app reaches with its visible texts and draws it to target/screen.png.
 * Run by the README's start: mvn test -Dtest=AppStart
 */
package stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void Start() throws Exception {
		AppServer server = Host.Start(new File("target/sdcard").getAbsoluteFile());
		System.out.println("server: " + server.Url());
		Host.Launch();
		Activity screen = Host.Run(Long.getLong("millis", 3000));
		System.out.println("requests: " + server.requests);
		System.out.println("other apps asked: " + Host.outside);
		System.out.println("screen: " + screen.getClass().getSimpleName());
		System.out.println("texts: " + Host.Texts(screen));

		View decor = screen.getWindow().getDecorView();
		int width = screen.getResources().getDisplayMetrics().widthPixels, height = screen.getResources().getDisplayMetrics().heightPixels;
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture: target/screen.png");
	}
}
