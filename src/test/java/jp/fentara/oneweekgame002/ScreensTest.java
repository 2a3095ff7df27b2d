/*
 * Robolectric tests that drive the hint board, the quiz clear screen, and the blueprint with its
 * label input screen as a player would, after Host.startGame has set up a game, and that check
 * both what each screen shows and what it changes in GameManager. Hints are built through the hint
 * helper, and askNext taps the candy button and answers any dialog that comes up. Each hint after
 * the first starts a new HintActivity, and the test rebuilds it from the intent the finishing one
 * started. Blueprint edits go out to InputLabelActivity and come back through receiveResult, and a
 * fresh game start then shows that they were kept.
 */
package jp.fentara.oneweekgame002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import jp.fentara.oneweekgame002.GameManager.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The hint board and candy, the quiz clear screen, and the blueprint with its input screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

	/** Opens a hint as the scenes and puzzles do; the board is built when the window gets focus. */
	private static HintActivity hint(Intent intent) {
		ActivityController<HintActivity> c = Robolectric.buildActivity(HintActivity.class, intent).setup();
		// The first idle lets work posted during setup finish before focus is granted. The second
		// idle lets the board that focus builds finish before the test reads hintText or
		// hintImage.
		shadowOf(Looper.getMainLooper()).idle();
		c.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	private static HintActivity hint(int id) {
		return hint(new Intent(RuntimeEnvironment.getApplication(), HintActivity.class).putExtra("id", id));
	}

	private static View button(HintActivity hint, String name) {
		// Reads a private view field by name through reflection. If the field is renamed, this
		// fails when the test runs, not when it compiles.
		return ReflectionHelpers.getField(hint, name);
	}

	/** Taps the candy for the next hint and answers the dialog that comes up, if one does. */
	private static void askNext(HintActivity hint, boolean expectDialog) {
		// The latest dialog is compared by identity before and after the tap. If the tap opens no
		// dialog, both reads return the same object (null when none was ever shown), so the check
		// yields false.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		button(hint, "hintButton").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(expectDialog, dialog != before);
		if (expectDialog) Player.press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void hintShowsTextAndImageAndTheNextCostsACandyOnce() throws Exception {
		// One confirmed hint must leave getHintRest at 4. Going back from 1011 and asking for it
		// again must not ask or charge, so the count stays 4.
		GameManager game = Host.startGame(10);
		HintActivity first = hint(1010);
		Host.saveScreen(first, "hint");
		assertEquals("ヒント1010：まわりをよく調べてみよう。", first.hintText.getText().toString());
		// Hint 1010 is text only, so no image view is assigned. The first hint also has no
		// previous one, which is why the previous button is disabled.
		assertNull(first.hintImage);
		assertFalse(button(first, "prevButton").isEnabled());
		assertEquals(View.VISIBLE, button(first, "hintButton").getVisibility());

		askNext(first, true);
		assertEquals(4, game.getHintRest());
		// Confirming the dialog finishes this hint and starts the next one. The started intent is
		// passed back into hint() to build the second screen.
		assertTrue(first.isFinishing());
		HintActivity second = hint(shadowOf(first).getNextStartedActivity());
		Host.saveScreen(second, "hint-image");
		assertEquals("1011：絵をよく見よう。", second.hintText.getText().toString());
		// The image hint sets a bitmap background on hintImage, and its bitmap must be 600 pixels
		// wide.
		assertEquals(600, ((BitmapDrawable) second.hintImage.getBackground()).getBitmap().getWidth());
		// On 1011 the candy button is disabled, so in this test there is no hint after it.
		assertFalse(button(second, "hintButton").isEnabled());

		button(second, "prevButton").performClick();
		// Going back also works through a new activity: the previous button starts HintActivity
		// for 1010 instead of returning to an existing one.
		first = hint(shadowOf(second).getNextStartedActivity());
		assertEquals(1010, first.hintId);
		// 1011 was already paid for, so the tap opens the next hint directly without a dialog, and
		// the candy count does not change.
		askNext(first, false);
		assertEquals(4, game.getHintRest());
		assertEquals(1011, hint(shadowOf(first).getNextStartedActivity()).hintId);
	}

	@Test
	public void withNoCandyLeftBuyingAddsFiveOnlyWhenPaid() throws Exception {
		GameManager game = Host.startGame(10);
		// Sets the count directly to zero so that the candy tap has to offer a purchase instead of
		// spending a candy.
		game.hintRest = 0;
		HintActivity hint = hint(1020);
		// A CandyView built on the hint with null attributes reads the current count into
		// countView. updateCount re-reads it after each purchase attempt.
		CandyView candy = new CandyView(hint, null);
		assertEquals("0", candy.countView.getText().toString());

		// The purchase fails with the timeout message, so the count stays "0" and the hint stays
		// open.
		askNext(hint, true);
		assertEquals(hint.getString(R.string.billing_timeout_message), ShadowToast.getTextOfLatestToast());
		candy.updateCount();
		assertEquals("0", candy.countView.getText().toString());
		assertFalse(hint.isFinishing());

		// After this call the next purchase flow ends paid: the purchased message is shown and the
		// count becomes 5.
		BillingClient.succeedNextFlow();
		askNext(hint, true);
		assertEquals(hint.getString(R.string.purchased_message), ShadowToast.getTextOfLatestToast());
		candy.updateCount();
		assertEquals("5", candy.countView.getText().toString());
	}

	@Test
	public void quizClearGivesItsItemsAndReturns() throws Exception {
		GameManager game = Host.startGame(10);
		// The items are passed as enum ordinals under itemKey1 and itemKey2. The activity gives
		// both items on setup.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuizClearActivity.class)
				.putExtra("itemKey1", Item.cookie.ordinal()).putExtra("itemKey2", Item.sheet1.ordinal());
		QuizClearActivity clear = Robolectric.buildActivity(QuizClearActivity.class, intent).setup().get();
		Host.saveScreen(clear, "quiz-clear");
		assertTrue(game.items.contains(Item.cookie));
		assertTrue(game.items.contains(Item.sheet1));
		// The latest toast names the second item, sheet1, so the toast for the cookie must have
		// come first.
		assertEquals(game.getItemText(Item.sheet1.ordinal()) + "を手に入れた！", ShadowToast.getTextOfLatestToast());
		assertFalse(clear.isFinishing());
		// The screen stays open at first and then finishes on its own. Player.next returning null
		// shows that it started no other screen, so the player returns to whatever opened it.
		Player.waitUntil(clear::isFinishing);
		assertNull(Player.next(clear));
	}

	/**
	 * COLUMNS lists the five tappable column buttons, and CELLS lists the character cells each
	 * column fills in the same order. The fifth column has only three cells, so a four-character
	 * word shows only its first three characters: "なにぬね" is shown as "なにぬ".
	 */
	private static final int[] COLUMNS = { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5 };
	private static final int[][] CELLS = {
			{ R.id.input_a_1, R.id.input_a_2, R.id.input_a_3, R.id.input_a_4 },
			{ R.id.input_b_1, R.id.input_b_2, R.id.input_b_3, R.id.input_b_4 },
			{ R.id.input_c_1, R.id.input_c_2, R.id.input_c_3, R.id.input_c_4 },
			{ R.id.input_d_1, R.id.input_d_2, R.id.input_d_3, R.id.input_d_4 },
			{ R.id.input_e_1, R.id.input_e_2, R.id.input_e_3 } };

	/** Taps a column, types into the input screen and presses OK or cancel; the blueprint gets the result. */
	private static void edit(BlueprintActivity blueprint, int column, String before, String text, int button) throws Exception {
		blueprint.findViewById(COLUMNS[column]).performClick();
		// Tapping a column starts InputLabelActivity for a result. The same intent builds the
		// input screen and later identifies the result.
		Intent input = shadowOf(blueprint).getNextStartedActivityForResult().intent;
		Activity label = Robolectric.buildActivity(InputLabelActivity.class, input).setup().get();
		EditText field = label.findViewById(R.id.editText1);
		// The field opens holding the column's current text: empty on a first edit, and the saved
		// word when the column is edited again.
		assertEquals(before, field.getText().toString());
		field.setText(text);
		// The screen is captured only in the cancel case, so each run saves one image of the input
		// screen.
		if (button == R.id.btnCancel) Host.saveScreen(label, "input-label");
		label.findViewById(button).performClick();
		assertTrue(label.isFinishing());
		// The result code and data of the finished input screen are handed to the blueprint, as
		// the system would do. This is what makes the blueprint update or ignore the column.
		shadowOf(blueprint).receiveResult(input, shadowOf(label).getResultCode(), shadowOf(label).getResultIntent());
	}

	private static String row(BlueprintActivity blueprint, int column) {
		StringBuilder s = new StringBuilder();
		// Joins the text of the column's cells into one string, so a column compares as a single
		// word.
		for (int id : CELLS[column]) s.append(((TextView) blueprint.findViewById(id)).getText());
		return s.toString();
	}

	@Test
	public void blueprintColumnsAreEditedThroughTheInputScreenAndKept() throws Exception {
		Host.startGame(10);
		String[] words = { "あいうえ", "かきくけ", "さしすせ", "たちつて", "なにぬね" };
		BlueprintActivity blueprint = Robolectric.buildActivity(BlueprintActivity.class).setup().get();
		for (int i = 0; i < 5; i++) edit(blueprint, i, "", words[i], R.id.btnOk);
		// Cancel after typing "ちがう" must leave column 0 unchanged; the check after it expects
		// "あいうえ".
		edit(blueprint, 0, words[0], "ちがう", R.id.btnCancel);
		Host.saveScreen(blueprint, "blueprint");
		String[] shown = { "あいうえ", "かきくけ", "さしすせ", "たちつて", "なにぬ" };
		for (int i = 0; i < 5; i++) assertEquals(shown[i], row(blueprint, i));

		// A new game start and a new BlueprintActivity still show the same words. This shows that
		// the edits are stored outside the activity.
		Host.startGame(10);
		blueprint = Robolectric.buildActivity(BlueprintActivity.class).setup().get();
		for (int i = 0; i < 5; i++) assertEquals(shown[i], row(blueprint, i));
	}
}
