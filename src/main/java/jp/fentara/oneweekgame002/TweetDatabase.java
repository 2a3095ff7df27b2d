/*
 * Serves the tweets table of a local SQLite database through a content provider addressed by five
 * URI patterns: the whole table, one row by numeric id, a list of ids, a text search and a row
 * count. A static UriMatcher maps each incoming URI to a code. Each operation switches on that
 * code and rejects the patterns it does not support with IllegalArgumentException. The
 * DatabaseHelper created in onCreate owns the connection shared by all operations. Writes notify
 * observers of the URI they touched, and query registers the returned cursor against its URI so
 * those notifications reach it.
 */
package jp.fentara.oneweekgame002;

import data.DbSetup;
import data.TweetUris;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class TweetDatabase extends ContentProvider {

	private static final UriMatcher URI_MATCHER;


	private static HashMap<String, String> PROJECTION_MAP;

	private final static String TAG = TweetDatabase.class.getSimpleName();

	private static final int TWEETS = 1;

	private static final int TWEETS_ID = 2;

	private static final int TWEETS_IDS = 3;

	private static final int TWEETS_BY_SEARCH = 7;

	private static final int TWEETS_COUNT = 8;


	/**
	 * Returns a new array one longer with s first; for example, ["x"] with "%a%" gives ["%a%",
	 * "x"], and a null or empty array gives just [s].
	 */
	private static String[] prependToArray (String[] array, String s) {
		int length = (array != null)? array.length: 0;
		String[] result = new String[length+1];
		if (length>0) { System.arraycopy(array, 0, result, 1, array.length); }
		result[0] = s;
		return result;
	}

	static {

		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

		URI_MATCHER.addURI("jp.fentara.oneweekgame002", "tweets", TWEETS);

		// "#" accepts only digits, so tweets/count reaches the count code below rather than this
		// one; "*" in the next two patterns accepts any one segment.
		URI_MATCHER.addURI("jp.fentara.oneweekgame002", "tweets/#", TWEETS_ID);

		URI_MATCHER.addURI("jp.fentara.oneweekgame002", "tweets/ids/*", TWEETS_IDS);

		URI_MATCHER.addURI("jp.fentara.oneweekgame002", "tweets/search/*",TWEETS_BY_SEARCH);
		
		URI_MATCHER.addURI("jp.fentara.oneweekgame002", "tweets/count", TWEETS_COUNT);

		// With this map set on the query builder, a null projection selects these four columns,
		// and a requested column outside the map makes the query throw.
		PROJECTION_MAP = new HashMap<String, String>();
		PROJECTION_MAP.put("_id", "_id");
		PROJECTION_MAP.put("author_id", "author_id");
		PROJECTION_MAP.put("message", "message");
		PROJECTION_MAP.put("sent", "sent");
	}

	private DatabaseHelper dbHelper;
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, "1weekgame.sqlite", null, 8);
			DbSetup.setup(context, this);
			
			
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table tweets("
					+ "   _id integer primary key,"
					+ "   sent interger not null," 
					+ "   author_id interger not null," 
					+ "   message text not null"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

	}


	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {

		// The returned count is the array length, which equals the rows written because any failed
		// insert throws and rolls back the whole transaction.
		int count = values.length;
		Long now = System.currentTimeMillis();

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
		
			for (ContentValues v : values) {

				if (URI_MATCHER.match(uri) != TWEETS) {
					throw new IllegalArgumentException("Unknown URI " +  uri);
				}
				
				if (!v.containsKey("message")) { v.put("message",""); }
				if (!v.containsKey("author_id")) { v.put("author_id",""); }
				// now also advances as ids are filled, so later default sent values move with it:
				// with now at T, two bare rows get _id and sent of T and then T+1.
				if (!v.containsKey("sent")) { 
					v.put("sent", now);
				}
				// Each row without an id takes the next one, so the rows keep apart.
				if (!v.containsKey("_id")) { v.put("_id", now++); }

				db.insertOrThrow("tweets", "message", v);
			
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		
		return count;

	}

	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;

		switch (URI_MATCHER.match(uri)) {
		
			case TWEETS_ID: {
				String tweetId = uri.getPathSegments().get(1);
				// The id and any caller selection are joined; for example, tweets/5 with selection
				// "sent > ?" deletes where "_id=5 AND (sent > ?)".
				count = db.delete("tweets", "_id=" + tweetId +
						(!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
						selectionArgs);
				break;
			}
			case TWEETS: {
				count = db.delete("tweets", selection, selectionArgs);
				break;
			}

			default: {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (dbHelper != null) { dbHelper.close(); }
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
			case TWEETS: {
				return "vnd.android.cursor.dir/vnd.scrap.oneweekgame002.tweet";
			}
			case TWEETS_COUNT: {
				return "vnd.android.cursor.dir/vnd.scrap.oneweekgame002.tweet";
			}
			case TWEETS_ID: {
				return "vnd.android.cursor.item/vnd.scrap.oneweekgame002.tweet";
			}
			case TWEETS_IDS: {
				return "vnd.android.cursor.item/vnd.scrap.oneweekgame002.tweet";
			}
			case TWEETS_BY_SEARCH: {
				return "vnd.android.cursor.dir/vnd.scrap.oneweekgame002.tweet";
			}
			default: {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}

	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

		Long now = System.currentTimeMillis();

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = (initialValues != null) ? new ContentValues(initialValues)
				: new ContentValues();

		switch (URI_MATCHER.match(uri)) {
			case TWEETS: {

				if (values.containsKey("message") == false) {
					values.put("message", "");
				}
				if (values.containsKey("author_id") == false) {
					values.put("author_id", "");
				}
				if (values.containsKey("sent") == false) {
					values.put("sent", now);
				}
				if (values.containsKey("_id")== false){
					// A row without _id uses the current time as its key, so two such inserts in
					// the same millisecond collide on the primary key and insertOrThrow throws.
					values.put("_id", now);
				}

				long rowId = db.insertOrThrow("tweets", "message", values);
				if (rowId > 0) {
					// Observers are told of the new row's own URI, built on TweetUris.CONTENT_URI
					// rather than on the URI passed in.
					Uri tweetUri = ContentUris.withAppendedId(TweetUris.CONTENT_URI, rowId);
					getContext().getContentResolver().notifyChange(tweetUri, null);
					return tweetUri;
				}

				throw new SQLException("Failed to insert row into " + uri);

			}
			default: {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
	}

	@Override
	public boolean onCreate() {

		dbHelper = new DatabaseHelper(getContext());
		// Opening a writable database here creates the tweets table on first run, before any
		// request arrives.
		dbHelper.getWritableDatabase();
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {

		Cursor c = null;
		String rawQuery = "";

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		final int matchedCode = URI_MATCHER.match(uri);
		switch (matchedCode) {

			case TWEETS: {

				qb.setTables("tweets");
				qb.setProjectionMap(PROJECTION_MAP);
				break;
			}

			case TWEETS_ID: {
				qb.setTables("tweets");
				qb.setProjectionMap(PROJECTION_MAP);
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			}

			case TWEETS_IDS: {
				qb.setTables("tweets");
				qb.setProjectionMap(PROJECTION_MAP);
				// The segment follows "in" verbatim, so it must carry its own parentheses, as in
				// tweets/ids/(3,7).
				qb.appendWhere("_id in " + uri.getPathSegments().get(1));
				break;
			}

			case TWEETS_COUNT: {
				// Count ignores projection and sort order; a caller selection is appended after
				// WHERE and its arguments are bound by rawQuery.
				if (selection != null && selection.length() > 0) {
					rawQuery = "SELECT count(*) FROM tweets"
							+ " WHERE " + selection;
				}
				else {
					rawQuery = "SELECT count(*) FROM tweets";
				}
				break;
			}

			case TWEETS_BY_SEARCH: {
				qb.setTables("tweets");
				qb.setProjectionMap(PROJECTION_MAP);
				String selectionArg = uri.getLastPathSegment();
		
				if (selectionArg != null) {
					selection = "(author_id LIKE ? " +
					" OR message LIKE ?)"
					+ ((selection != null && selection.length() > 0) ? " AND (" + selection + ")"
							: "");
					// Each call prepends, so both search patterns end up ahead of the caller's
					// arguments, matching the two ? that now open the selection: searching "cat"
					// with args ["x"] yields ["%cat%", "%cat%", "x"].
					selectionArgs = prependToArray(selectionArgs, "%" + selectionArg + "%");
					selectionArgs = prependToArray(selectionArgs, "%" + selectionArg + "%");
				}

				break;
			}
			default: {
				throw new IllegalArgumentException(
						"Unknown URI \"" + uri + "\"" + "; matchedCode=" + matchedCode);
			}
		}

		if (TextUtils.isEmpty(sortOrder)) {
			switch (matchedCode) {
				case TWEETS:
				case TWEETS_ID:
				case TWEETS_IDS:
				case TWEETS_BY_SEARCH: {
					// Without an explicit order, row queries list the most recently sent tweets
					// first.
					sortOrder = "sent DESC";
					break;
				}

				case TWEETS_COUNT: {
					break;
				}
				default: {
					throw new IllegalArgumentException(
							"Unknown URI \"" + uri + "\"" + "; matchedCode=" + matchedCode);
				}
			}
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {

			if (rawQuery.length() > 0) {
				c = db.rawQuery(rawQuery, selectionArgs);
			}
			else {
				
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			}
		
		} catch (Exception e) {
			Log.e(TAG, "Database query failed");
			e.printStackTrace();
		}

		if (c != null) {
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		
		switch (URI_MATCHER.match(uri)) {
			case TWEETS: {
				count = db.update("tweets", values, selection, selectionArgs);
				break;
			}
			
			case TWEETS_ID: {
				String tweetId = uri.getPathSegments().get(1);
				// This joins conditions the same way delete does: the numeric id comes first, and
				// any caller selection follows in parentheses after AND.
				count = db.update("tweets", values, "_id=" + tweetId
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
						selectionArgs);
				break;
			}
			default: {
				throw new IllegalArgumentException("Unknown URI \"" + uri + "\"");
			}
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
