/*
 * Exercises the tweet content provider through the application's ContentResolver: bulk insert,
 * listing, per-author search, deletion by a QueryBuilder selection, inserts without ids, and an
 * unknown path. An observer registered on CONTENT_URI counts change notifications, so the test can
 * expect exactly one per bulk insert and one per delete.
 */
package jp.fentara.oneweekgame002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import data.TweetUris;
import util.QueryBuilder;

/** Tweets are stored for the timeline through the provider that the manifest declares. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TweetDatabaseTest {

	/** One row as GameManager.loadTweets builds it. */
	static ContentValues tweet(int id, int day, int time, int user, String message) {
		ContentValues values = new ContentValues();
		// Packs day and time as day * 1000000 + time * 100; for example, day 2 at 2100 gives
		// 2000000 + 210000 = 2210000. Since time * 100 stays below 1000000 for times up to 2359,
		// ordering by sent orders by day first.
		values.put("sent", time * 100 + 1000000 * day);
		values.put("author_id", user);
		values.put("message", message);
		values.put("_id", id);
		return values;
	}

	/**
	 * Observers of the tweets hear of each change; a search needs no sort order; rows given
	 * without ids each get their own.
	 */
	@Test
	public void storesQueriesAndDeletesTweetsByDay() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// A one-element array so the anonymous observer can increment a count the test then reads.
		int[] changes = { 0 };
		cr.registerContentObserver(TweetUris.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes[0]++;
			}
		});
		int inserted = cr.bulkInsert(TweetUris.CONTENT_URI, new ContentValues[] {
				tweet(1001, 1, 900, 1, "おはよう"), tweet(1002, 1, 1230, 2, "昼だ"),
				tweet(2001, 2, 800, 3, "二日目"), tweet(2002, 2, 2100, 1, "%sさん、夜です") });
		assertEquals(4, inserted);
		// One notification for the whole four-row insert, not one per row.
		assertEquals(1, changes[0]);

		Cursor c = cr.query(TweetUris.CONTENT_URI, new String[] { "_id", "author_id", "message", "sent" }, null, null, null);
		StringBuilder ids = new StringBuilder();
		while (c.moveToNext()) ids.append(c.getLong(0)).append(' ');
		c.close();
		// With no sort order given, rows come newest first: 2002 (2210000), 2001 (2080000), 1002
		// (1123000), 1001 (1090000).
		assertEquals("2002 2001 1002 1001 ", ids.toString());
		// author 1's, newest first
		c = cr.query(Uri.withAppendedPath(TweetUris.SEARCH_URI, "1"), null, null, null, null);
		c.moveToFirst();
		assertEquals(2, c.getCount());
		// Author 1 wrote 1001 and 2002; the later one, 2002, comes first.
		assertEquals(2002, c.getLong(c.getColumnIndex("_id")));
		c.close();

		QueryBuilder q = new QueryBuilder();
		// 2000000 is the smallest sent value on day 2, so this selection matches exactly the two
		// day-2 rows.
		q.add("sent >= ?", new String[] { String.valueOf(2 * 1000000) }, 1);
		assertEquals(2, cr.delete(TweetUris.CONTENT_URI, q.selection, q.selectionArgs));
		assertEquals(2, changes[0]);
		c = cr.query(TweetUris.CONTENT_URI, null, null, null, null);
		assertEquals(2, c.getCount());
		c.close();

		ContentValues a = tweet(0, 1, 1000, 4, "一"), b = tweet(0, 1, 1001, 4, "二");
		// Without _id the provider assigns ids itself, so both rows are added and the count goes
		// from 2 to 4.
		a.remove("_id");
		b.remove("_id");
		assertEquals(2, cr.bulkInsert(TweetUris.CONTENT_URI, new ContentValues[] { a, b }));
		c = cr.query(TweetUris.CONTENT_URI, null, null, null, null);
		assertEquals(4, c.getCount());
		c.close();

		// A path the provider does not serve is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> cr.delete(Uri.parse("content://jp.fentara.oneweekgame002/users"), null, null));
	}
}
