package jp.fentara.oneweekgame002;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test side of the Android host: starts the app's process, lets the deprecated embedding APIs
 * (tabs, ActivityGroup) run for real, pins the clock's hour, waits for GameManager's workers and
 * saves screens under target/screens/.
 */
public final class Host {
	private Host() {
	}

	/** Register with @Config(shadows = {RealParent.class, RealGroup.class, RealTabs.class, RealTabHost.class, RealTabSpec.class}). */
	@Implements(Activity.class)
	public static class RealParent extends ShadowActivity {
		@RealObject
		Activity real;

		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(real, "mParent");
		}
	}

	@Implements(ActivityGroup.class)
	public static class RealGroup extends RealParent {
	}

	@Implements(TabActivity.class)
	public static class RealTabs extends RealGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * What the host does when the process starts: creates the content provider, and answers the
	 * SDK-sandbox check that LocalActivityManager makes with no.
	 */
	public static void startProcess() throws Exception {
		endStaleWorkers();
		Robolectric.setupContentProvider(TweetDatabase.class, "jp.fentara.oneweekgame002");
		Class<?> flags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
		ReflectionHelpers.setStaticField(Class.forName("com.android.sdksandbox.flags.Flags"), "FEATURE_FLAGS",
				Proxy.newProxyInstance(flags.getClassLoader(), new Class<?>[] { flags }, (p, m, a) -> Boolean.FALSE));
	}

	/** Starts the process and GameManager at the given local hour (half past), as the splash does. */
	public static GameManager startGame(int hour) throws Exception {
		pinHour(hour);
		startProcess();
		GameManager game = GameManager.getInstance();
		game.init(RuntimeEnvironment.getApplication());
		waitForGame();
		return game;
	}

	/**
	 * Buys the full version through the settings' purchase entry, the billing stand-in told first
	 * that the next purchase goes through. Days after the trial's first begin behind it.
	 */
	public static void buyFullVersion() throws InterruptedException {
		BillingClient.succeedNextFlow();
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("purchase"));
		waitForGame();
	}

	/** Sets the default time zone so that the wall clock now reads hour:30. */
	public static void pinHour(int hour) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		int nowMinutes = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
		int offset = Math.floorMod(hour * 60 + 30 - nowMinutes, 24 * 60);
		// Of the two offsets a day apart, the one nearer the pinned one, so a re-pin keeps the date.
		int current = TimeZone.getDefault().getRawOffset() / 60000;
		if (Math.abs(offset - 24 * 60 - current) < Math.abs(offset - current)) offset -= 24 * 60;
		TimeZone zone = TimeZone.getTimeZone("UTC");
		zone.setRawOffset(offset * 60 * 1000);
		TimeZone.setDefault(zone);
	}

	/**
	 * Ends GameManager workers left running by an earlier test. When a test ends, Robolectric drops
	 * the preference writes still queued, and a save thread waiting for one would wait for ever
	 * (and waitForGame with it); interrupted, its commit returns and the thread finishes, still
	 * writing to the earlier test's files.
	 */
	static void endStaleWorkers() throws InterruptedException {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : e.getValue()) {
				if (frame.getClassName().startsWith(GameManager.class.getName() + "$")) {
					e.getKey().interrupt();
					e.getKey().join(10000);
					break;
				}
			}
		}
	}

	/**
	 * Runs what the main looper has queued (a dialog's click may start a save) and waits for the
	 * GameManager worker threads (load, save, delete) this starts, until a few rounds start none.
	 */
	public static void waitForGame() throws InterruptedException {
		int quiet = 0;
		while (quiet < 3) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			Thread worker = null;
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement frame : e.getValue()) {
					if (frame.getClassName().startsWith(GameManager.class.getName() + "$")) worker = e.getKey();
				}
			}
			if (worker != null) {
				worker.join(10000);
				quiet = 0;
			} else {
				quiet++;
			}
		}
	}

	public static void saveScreen(Activity activity, String name) throws IOException {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
