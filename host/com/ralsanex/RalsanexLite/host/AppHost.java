package com.ralsanex.RalsanexLite.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsanex.RalsanexLite.DeveloperActivity;
import com.ralsanex.RalsanexLite.WelcomeScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine: Robolectric is the host that Android would be. It starts the
 * stand-in server, launches a launcher activity as Android would (WelcomeScreen, or
 * DeveloperActivity when asked, a link given on the command line as WelcomeScreen's data), grants
 * the permissions that the manifest asks for, lets the app's timers run, follows the screens that
 * the app opens, and then prints the texts that show and saves each screen as a PNG.
 *
 * Usage: AppHost [developer | LINK]
 */
public class AppHost {

	private static final String[] PERMISSIONS = {
		"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
		"android.permission.READ_PHONE_STATE", "android.permission.CAMERA",
		"android.permission.RECORD_AUDIO", "android.permission.MODIFY_AUDIO_SETTINGS",
		"android.permission.SEND_SMS" };

	public static void main(String[] args) {
		System.setProperty("apphost.arg", args.length > 0 ? args[0] : "");
		Result result = new JUnitCore().run(Request.method(Host.class, "launch"));
		for (int i = 0; i < result.getFailures().size(); i++)
			System.err.println(result.getFailures().get(i).getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(sdk = 35)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Host {

		@org.junit.Test
		public void launch() throws Exception {
			StandInServer.start();
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).grantPermissions(PERMISSIONS);

			String arg = System.getProperty("apphost.arg", "");
			Intent intent = new Intent(Intent.ACTION_MAIN);
			Class<?> launcher = WelcomeScreen.class;
			if (arg.equals("developer")) {
				launcher = DeveloperActivity.class;
			} else if (arg.contains("://")) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
			}
			intent.setClass(app, launcher);

			Activity current = Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup().get();
			show(current);
			// the splash opens the next screen after 3 s; follow what the app starts
			for (int step = 0; step < 4; step++) {
				runFor(4000);
				Intent next = shadowOf(app).getNextStartedActivity();
				if (next == null || next.getComponent() == null)
					break;
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				current = Robolectric.buildActivity(cls, next).setup().get();
				runFor(500);
				show(current);
			}
			StandInServer.stop();
		}

		private static void runFor(long millis) throws InterruptedException {
			for (long t = 0; t < millis; t += 100) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
			}
		}

		private static void show(Activity activity) throws Exception {
			View root = activity.getWindow().getDecorView();
			String name = activity.getClass().getSimpleName();
			System.out.println("== " + name + " ==");
			printTexts(root);
			int w = root.getWidth() > 0 ? root.getWidth() : 320;
			int h = root.getHeight() > 0 ? root.getHeight() : 470;
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File out = new File("target/screens", name + ".png");
			out.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(out);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			System.out.println("screen saved: " + out.getPath());
		}

		private static void printTexts(View view) {
			if (view.getVisibility() != View.VISIBLE)
				return;
			if (view instanceof TextView && ((TextView) view).getText().length() > 0)
				System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
