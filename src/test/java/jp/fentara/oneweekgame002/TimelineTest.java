/*
 * Robolectric tests of the timeline, a tweet, a user's profile, searches and story tweets, run on
 * a game started with Host.startGame and the list screens built from its tweets. The helpers read
 * a list through its adapter: ids() collects the tweet ids of the data rows, row() builds the view
 * for one id, text() reads a text view from a row or screen, and inner() unwraps the adapter
 * behind the header. The tests insert more rows through the tweet content provider with
 * bulkInsert, then reload or scroll to the end to exercise paging. They check content both on
 * screen and in stores: PrefStore's saved list, the provider's sent column and the recent-query
 * suggestion provider.
 */
package jp.fentara.oneweekgame002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import data.TweetUris;
import util.PrefStore;

/**
 * The timeline, a tweet, a user's profile, searches and story tweets, on the tweets that ship in
 * assets/gamedata/tweet/, at 12:30 of the pinned clock.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineTest {

	static List<Long> ids(ListView list) {
		List<Long> ids = new ArrayList<Long>();
		// HeaderViewListAdapter returns -1 as the id of header and footer rows, so keeping only
		// ids above zero leaves the tweets in list order.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			long id = list.getAdapter().getItemId(i);
			if (id > 0) ids.add(id);
		}
		return ids;
	}

	/** The list scrolled to its last row, and what that starts (a load-more) waited for. */
	static void scrollToEnd(ListView list) throws InterruptedException {
		// Selecting the last row and laying the list out lets it see that the end was reached.
		// waitForGame then waits for the load that this starts.
		list.setSelection(list.getCount() - 1);
		list.layout(0, 0, list.getWidth(), list.getHeight());
		Host.waitForGame();
	}

	static View row(ListView list, long id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The row is built from the adapter instead of taken from the screen's children, so
			// rows scrolled off screen can be read too.
			if (list.getAdapter().getItemId(i) == id) return list.getAdapter().getView(i, null, list);
		}
		throw new AssertionError("no row " + id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static ListAdapter inner(ListView list) {
		// The cast assumes that the list wraps its adapter for a header or footer. The reload
		// check compares the adapter inside.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void timelineShowsTweetsWhoseTimeHasComeNewestFirst() throws Exception {
		GameManager game = Host.startGame(12);
		game.setPlayerName("タロウ");
		// The player's name appears in message text, and saving 1072 is what makes its row show
		// the star.
		game.addSavedTweet(1072);
		TweetListActivity timeline = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		Host.saveScreen(timeline, "timeline");
		ListView list = timeline.getListView();

		// 1200 is sent at 23:30, later than now
		assertEquals(List.of(1100L, 1080L, 1072L, 1001L), ids(list));
		View first = row(list, 1001);
		assertEquals("マーカス", text(first, R.id.user_name));
		assertEquals("タロウさん、ようこそこの街へ。", text(first, R.id.user_message));
		assertEquals("8月25日 0時05分", text(first, R.id.tweet_sent));
		assertEquals(View.INVISIBLE, first.findViewById(R.id.star_image).getVisibility());
		assertEquals(View.VISIBLE, row(list, 1072).findViewById(R.id.star_image).getVisibility());

		// reload re-reads the provider, keeping the list's adapter
		ListAdapter adapter = inner(list);
		// 300 tweets with ids 1300 to 1599, authors cycling from 0 to 9, and a sent value that
		// grows with i. Together with the 4 tweets listed before, 304 are shown in the end.
		ContentValues[] more = new ContentValues[300];
		for (int i = 0; i < more.length; i++) {
			more[i] = new ContentValues();
			more[i].put("_id", 1300 + i);
			more[i].put("sent", 1000000 + 100 * 100 + i);
			more[i].put("author_id", i % 10);
			more[i].put("message", "つぶやき" + i);
		}
		RuntimeEnvironment.getApplication().getContentResolver().bulkInsert(TweetUris.CONTENT_URI, more);
		timeline.findViewById(R.id.reload_btn).performClick();
		// The reload re-reads the provider into the same adapter instead of replacing it. Only the
		// first page of 200 is listed.
		assertSame(adapter, inner(list));
		assertEquals(200, ids(list).size());

		// scrolling to the end loads the next 200
		scrollToEnd(list);
		// Reaching the end loads the next page. Only 104 rows remain, so the total is 304.
		assertEquals(304, ids(list).size());
		// at the end with nothing more to load, the rows stay readable
		scrollToEnd(list);
		// A second scroll to the end finds nothing more, and the count stays 304.
		assertEquals(304, ids(list).size());
	}

	@Test
	public void aRowOpensTheTweetWhoseRememberButtonTogglesAndWhoseUserAreaOpensTheProfile() throws Exception {
		GameManager game = Host.startGame(12);
		game.setPlayerName("タロウ");
		TweetListActivity timeline = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		ListView list = timeline.getListView();
		int position = ids(list).indexOf(1072L);
		list.performItemClick(list.getChildAt(position), position, 1072);
		// Clicking a timeline row starts TweetActivity for that tweet. The test builds the tweet
		// screen from that intent.
		Intent open = shadowOf(timeline).getNextStartedActivity();
		TweetActivity tweet = Robolectric.buildActivity(TweetActivity.class, open).setup().get();
		Host.saveScreen(tweet, "tweet");
		Button remember = tweet.findViewById(R.id.remember_btn);
		assertEquals("エズモンド", text(tweet.getWindow().getDecorView(), R.id.user_name));
		assertEquals("客間の紙は、光にかざすと読める。", text(tweet.getWindow().getDecorView(), R.id.user_message));
		assertEquals("8月25日 0時10分", text(tweet.getWindow().getDecorView(), R.id.tweet_sent));
		assertEquals("覚える", remember.getText().toString());
		assertEquals(View.INVISIBLE, tweet.findViewById(R.id.star_image).getVisibility());

		remember.performClick();
		Host.waitForGame();
		// A tap on remember saves the tweet: the label turns to "忘れる", the star shows and a toast
		// appears. The id is also written under "savedTweet" in the "game" PrefStore.
		assertEquals("忘れる", remember.getText().toString());
		assertEquals(View.VISIBLE, tweet.findViewById(R.id.star_image).getVisibility());
		assertEquals("このつぶやきを覚えました！", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(1072), new PrefStore("game").getIntList(tweet, "savedTweet"));

		// A second tap forgets the tweet: the label turns back, the star hides and the stored list
		// becomes empty.
		remember.performClick();
		Host.waitForGame();
		assertEquals("覚える", remember.getText().toString());
		assertEquals(View.INVISIBLE, tweet.findViewById(R.id.star_image).getVisibility());
		assertEquals(List.of(), new PrefStore("game").getIntList(tweet, "savedTweet"));

		// The user area opens the profile of the tweet's author, id 2. resolveActivity being
		// non-null shows that the manifest declares UserProfileActivity.
		tweet.findViewById(R.id.user_area).performClick();
		Intent profile = shadowOf(tweet).getNextStartedActivity();
		assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertNotNull(tweet.getPackageManager().resolveActivity(profile, 0));
		assertEquals(2, profile.getIntExtra("id", -1));
	}

	@Test
	public void profileShowsTheUserAndTheirTweetsSoFar() throws Exception {
		GameManager game = Host.startGame(12);
		game.setPlayerName("タロウ");
		Host.buyFullVersion();
		// Buying the full version and moving to day 3 make day 3 tweets visible. waitForGame lets
		// that change settle before the profile loads.
		game.setDay(3);
		Host.waitForGame();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("id", 6);
		UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
		Host.saveScreen(profile, "profile");
		View root = profile.getWindow().getDecorView();
		assertEquals("ナタリー", text(root, R.id.user_name));
		assertEquals("店員", text(root, R.id.user_occupation));
		assertEquals("24歳  女性", text(root, R.id.user_age));
		assertEquals("商店街の店員。", text(root, R.id.user_profile));
		assertEquals(R.drawable.twitter07, shadowOf(((ImageView) root.findViewById(R.id.user_image)).getDrawable()).getCreatedFromResId());
		// day 3 at 12:30: her tweets of days 1 and 3, not those of other users
		assertEquals(List.of(3180L, 1100L), ids(profile.getListView()));

		intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("id", 0);
		profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
		// User 0 has no age or gender, and the screen shows both as unknown.
		assertEquals("年齢不明  性別不明", text(profile.getWindow().getDecorView(), R.id.user_age));

		// more of her tweets than the screen holds: at the end, with nothing more to load, the
		// rows stay readable
		ContentValues[] more = new ContentValues[30];
		// 30 more tweets by user 6 are inserted. Added to her 2 tweets this makes 32, more than
		// one screen holds.
		for (int i = 0; i < more.length; i++) more[i] = TweetDatabaseTest.tweet(1300 + i, 1, i, 6, "つぶやき" + i);
		RuntimeEnvironment.getApplication().getContentResolver().bulkInsert(TweetUris.CONTENT_URI, more);
		intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("id", 6);
		ListView list = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get().getListView();
		scrollToEnd(list);
		assertEquals(32, ids(list).size());
	}

	@Test
	public void aSearchListsOnlyMatchingTweetsAndIsOfferedAgainAsARecentQuery() throws Exception {
		GameManager game = Host.startGame(12);
		game.setPlayerName("タロウ");
		Host.buyFullVersion();
		game.setDay(3);
		Host.waitForGame();
		game.addSavedTweet(3015);
		game.addSavedTweet(1072);
		Application app = RuntimeEnvironment.getApplication();

		// the three lists are searchable as the system reads them
		Set<String> searchable = new TreeSet<String>();
		// Lists the app's activities that handle ACTION_SEARCH, with their meta-data. Each must
		// point to R.xml.searchable, and together they must be exactly these three.
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()), PackageManager.GET_META_DATA)) {
			assertEquals(R.xml.searchable, info.activityInfo.metaData.getInt("android.app.searchable"));
			searchable.add(info.activityInfo.name);
		}
		assertEquals(new TreeSet<String>(List.of(RecordListActivity.class.getName(), TweetListActivity.class.getName(),
				UserProfileActivity.class.getName())), searchable);

		// what the search sends: days 1 to 3 at 12:30, newest first
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "市長");
		ActivityController<TweetListActivity> timeline = Robolectric.buildActivity(TweetListActivity.class,
				new Intent(search).setClass(app, TweetListActivity.class)).setup();
		// On day 3 at 12:30 four tweets match "市長", newest first.
		assertEquals(List.of(3180L, 3098L, 3015L, 2100L), ids(timeline.get().getListView()));
		// A new search intent replaces the list's query. No shown tweet matches "宇宙人", so the list
		// is empty.
		timeline.newIntent(new Intent(search).putExtra(SearchManager.QUERY, "宇宙人"));
		assertEquals(List.of(), ids(timeline.get().getListView()));

		// the records list searches the remembered tweets alone
		RecordListActivity records = Robolectric.buildActivity(RecordListActivity.class,
				new Intent(search).setClass(app, RecordListActivity.class)).setup().get();
		// Of the saved 3015 and 1072, only 3015 matches the query.
		assertEquals(List.of(3015L), ids(records.getListView()));

		// each query is saved on a thread of its own; the search box then offers it
		for (Thread save : Thread.getAllStackTraces().keySet()) {
			// Each thread named saveRecentQuery is joined for up to 10 seconds, so the saved
			// queries are in the provider before it is read.
			if (save.getName().equals("saveRecentQuery")) save.join(10000);
		}
		// The suggestion provider is asked for recent queries matching "市". Only "市長" matches, so
		// it is the single suggestion.
		Cursor recent = app.getContentResolver().query(
				Uri.parse("content://jp.fentara.oneweekgame002.TimelineSuggestionProvider/search_suggest_query"),
				null, " ?", new String[] { "市" }, null);
		assertEquals(1, recent.getCount());
		recent.moveToFirst();
		assertEquals("市長", recent.getString(recent.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
		recent.close();
	}

	@Test
	public void storyTweetsArriveAtNowPlusTheirOffsets() throws Exception {
		GameManager game = Host.startGame(12);
		game.setPlayerName("タロウ");
		TweetListActivity timeline = Robolectric.buildActivity(TweetListActivity.class).setup().get();
		// loadStoryTweets(101) inserts the story's tweets with sent times counted from now. The
		// reload then picks up 1901.
		game.loadStoryTweets(101);
		Host.waitForGame();
		timeline.findViewById(R.id.reload_btn).performClick();
		ListView list = timeline.getListView();
		assertEquals(1901L, (long) ids(list).get(0));
		View row = row(list, 1901);
		assertEquals("タロウさんを駅で見かけた。", text(row, R.id.user_message));
		// 1901 is sent at the current game time, so its sent text falls in the 12:3x minutes.
		assertTrue(text(row, R.id.tweet_sent).startsWith("8月25日 12時3"));
		// 1902 comes ten minutes later
		assertEquals(false, ids(list).contains(1902L));
		// Reads the sent values of 1901 and 1902 in id order. 1902's value is exactly 1000 above
		// 1901's, which is why 1902 is not yet listed.
		Cursor c = timeline.getContentResolver().query(TweetUris.CONTENT_URI, new String[] { "sent" }, "_id IN (1901, 1902)", null, "_id");
		c.moveToFirst();
		long now = c.getLong(0);
		c.moveToNext();
		assertEquals(now + 1000, c.getLong(0));
		c.close();
	}
}
