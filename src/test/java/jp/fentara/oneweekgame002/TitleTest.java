/*
 * Drives the title, name-entry and opening screens under Robolectric and checks which activity
 * each one starts next. Each test gets the shared GameManager from Host.startGame(10) and changes
 * its state (player name, expiry, purchase). It then builds a fresh StartActivity, so the checks
 * read a screen set up from that state. Player.tap and Player.press act on views and dialogs. The
 * tests expect Player.next to give the class name of the next started activity, or null when none
 * was started.
 */
package jp.fentara.oneweekgame002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The title, name entry and the opening pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleTest {

	/**
	 * Builds and sets up a new StartActivity each call; tests call it again after changing the
	 * game so they check a new screen rather than the earlier one.
	 */
	private static StartActivity title() {
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	@Test
	public void startGoesToNameEntryOrTabsAndExpiredUnpaidOffersPurchase() throws Exception {
		GameManager game = Host.startGame(10);
		StartActivity title = title();
		Player.tap(title.findViewById(R.id.btnStart));
		// With no player name stored yet, Start leads to name entry.
		assertEquals(NameSettingActivity.class.getName(), Player.next(title));

		game.setPlayerName("タロウ");
		title = title();
		Player.tap(title.findViewById(R.id.btnStart));
		// Once a name is set, the same button leads straight to the tabs.
		assertEquals(TabHostActivity.class.getName(), Player.next(title));

		// After expiry, Start is hidden and Purchase is shown in its place.
		game.markExpired();
		title = title();
		Host.saveScreen(title, "title-expired");
		assertEquals(View.INVISIBLE, title.findViewById(R.id.btnStart).getVisibility());
		assertEquals(View.VISIBLE, title.findViewById(R.id.btnPurchase).getVisibility());
		Player.tap(title.findViewById(R.id.btnPurchase));
		// Without BillingClient.succeedNextFlow first, the purchase ends in the billing timeout
		// toast: nothing is bought, Start stays hidden and no activity starts.
		assertEquals(title.getString(R.string.billing_timeout_message), ShadowToast.getTextOfLatestToast());
		assertFalse(game.isPurchased);
		assertEquals(View.INVISIBLE, title.findViewById(R.id.btnStart).getVisibility());
		assertNull(Player.next(title));
	}

	@Test
	public void purchaseOnTheTitleBringsStartBack() throws Exception {
		GameManager game = Host.startGame(10);
		game.markExpired();
		StartActivity title = title();
		// Arms the next billing flow to succeed, so it has to come before the tap on Purchase.
		BillingClient.succeedNextFlow();
		Player.tap(title.findViewById(R.id.btnPurchase));
		assertTrue(game.isPurchased);
		assertEquals(View.VISIBLE, title.findViewById(R.id.btnStart).getVisibility());
		assertEquals(View.INVISIBLE, title.findViewById(R.id.btnPurchase).getVisibility());
	}

	/**
	 * Types the name, presses the entry button and returns the latest dialog, which is the
	 * confirmation it opens.
	 */
	private static AlertDialog confirm(NameSettingActivity entry, String name) {
		((EditText) entry.findViewById(R.id.editText1)).setText(name);
		entry.findViewById(R.id.button1).performClick();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void nameEntryConfirmsAndEmptyNameComesBack() throws Exception {
		GameManager game = Host.startGame(10);
		NameSettingActivity entry = Robolectric.buildActivity(NameSettingActivity.class).setup().get();
		AlertDialog dialog = confirm(entry, "タロウ");
		Host.saveScreen(entry, "name-entry");
		assertEquals("タロウ\n\nこれでよろしいですか？", shadowOf(dialog).getMessage().toString());
		// Declining keeps the entry screen open and stores no name.
		Player.press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(entry.isFinishing());
		assertNull(game.playerName);

		// Confirming an empty name still moves on to the opening, but the title then sends the
		// player back to name entry, so no name was kept.
		Player.press(confirm(entry, ""), DialogInterface.BUTTON_POSITIVE);
		assertEquals(OpeningActivity.class.getName(), Player.next(entry));
		assertTrue(entry.isFinishing());
		StartActivity title = title();
		Player.tap(title.findViewById(R.id.btnStart));
		assertEquals(NameSettingActivity.class.getName(), Player.next(title));

		entry = Robolectric.buildActivity(NameSettingActivity.class).setup().get();
		Player.press(confirm(entry, "タロウ"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(OpeningActivity.class.getName(), Player.next(entry));
		// A second Host.startGame(10) returns a game holding the confirmed name and the endOpening
		// ending, which shows both were saved.
		game = Host.startGame(10);
		assertEquals("タロウ", game.playerName);
		assertTrue(game.endings.contains(GameManager.Ending.endOpening));
	}

	@Test
	public void openingPagesAdvanceByTapThenTabsOpen() throws Exception {
		Host.startGame(10);
		OpeningActivity opening = Robolectric.buildActivity(OpeningActivity.class).setup().get();
		Host.saveScreen(opening, "opening");
		ImageView page = opening.findViewById(R.id.imgOpening);
		// One colour per opening page, sampled at pixel (100, 100); no activity starts until the
		// third tap.
		int[] colours = { Color.rgb(40, 60, 140), Color.rgb(40, 110, 140), Color.rgb(40, 140, 90) };
		for (int i = 0; i < 3; i++) {
			assertEquals(colours[i], ((BitmapDrawable) page.getDrawable()).getBitmap().getPixel(100, 100));
			assertNull(Player.next(opening));
			Player.tap(page);
		}
		assertEquals(TabHostActivity.class.getName(), Player.next(opening));
		assertTrue(opening.isFinishing());
	}
}
