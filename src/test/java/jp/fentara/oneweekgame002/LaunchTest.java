/*
 * Drives a fresh process through the splash to the title. The hour is not pinned and GameManager
 * is not initialised here, so the loaded data checked below comes only from what the splash
 * starts. The main looper's clock is then moved on so the splash's delayed start runs. The title
 * is built from the very intent the splash started.
 */
package jp.fentara.oneweekgame002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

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

	@Test
	public void freshInstallShowsSplashThenTitle() throws Exception {
		Host.startProcess();
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Host.saveScreen(splash, "splash");
		GameManager game = GameManager.getInstance();
		// Waits for the GameManager workers that building the splash set running; without this the
		// day, user and item reads could race the load.
		Host.waitForGame();
		assertEquals(1, game.getDay());
		assertNotNull(game.getUserInfo(1));
		assertNotNull(game.getItemText(0));

		// idle() alone runs only what is already due; idleFor moves the looper clock two seconds
		// on, so the splash's delayed start of the title fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		StartActivity title = Robolectric.buildActivity(StartActivity.class, next).setup().get();
		Host.saveScreen(title, "title");
		// On a fresh install nothing is bought: Start is visible, and Purchase is INVISIBLE, which
		// keeps its layout space.
		assertEquals(View.VISIBLE, title.findViewById(R.id.btnStart).getVisibility());
		assertEquals(View.INVISIBLE, title.findViewById(R.id.btnPurchase).getVisibility());
	}
}
