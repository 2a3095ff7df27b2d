/*
 * Fixed content URIs for the tweet list and for the search path below it.
 */
package data;

import android.net.Uri;

/**
 * TweetDatabase が受け付ける URI
 */
public class TweetUris {
	public static final Uri CONTENT_URI = Uri.parse("content://jp.fentara.oneweekgame002/tweets");
	public static final Uri SEARCH_URI = Uri.parse("content://jp.fentara.oneweekgame002/tweets/search");
}
