package jp.fentara.oneweekgame002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the host opens the splash, GameManager loads its data, and after the splash's delay
 * the title shows. Each screen reached is saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

	static void saveScreen(Activity activity, String name) throws IOException {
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

	/** The host creates the app's content provider when the process starts, before any screen. */
	static void startProcess() {
		Robolectric.setupContentProvider(TweetDatabase.class, "jp.fentara.oneweekgame002");
	}

	@Test
	public void freshInstallShowsSplashThenTitle() throws Exception {
		startProcess();
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		saveScreen(splash, "splash");
		GameManager game = GameManager.getInstance();
		while (game.loading) Thread.sleep(10);
		assertEquals(1, game.getDay());
		assertNotNull(game.getItemInfo(1));
		assertNotNull(game.getItemText(0));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		StartActivity title = Robolectric.buildActivity(StartActivity.class, next).setup().get();
		saveScreen(title, "title");
		assertEquals(View.VISIBLE, title.findViewById(R.id.btnStart).getVisibility());
		assertEquals(View.INVISIBLE, title.findViewById(R.id.btnPurchase).getVisibility());
	}
}
