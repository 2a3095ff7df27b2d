/*
 * Binds each cursor column to a row view by the view's id. User ids become an image and a name,
 * messages pass through formatWithPlayerName, the sent value becomes a day and time, and a star
 * shows for saved tweets. For other ids it returns false, which leaves SimpleCursorAdapter's own
 * binding in place.
 */
package common;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import data.ItemInfo;
import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.R;

/**
 * つぶやきの一行をビューの id ごとに表示する
 */
public class TweetViewBinder implements SimpleCursorAdapter.ViewBinder {

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		GameManager game = GameManager.getInstance();
		switch (view.getId()) {
		case R.id.user_image:
			((ImageView) view).setImageResource(game.getUserImage(cursor.getInt(columnIndex)));
			return true;
		case R.id.user_name:
			// A user id with no entry gives an empty name rather than keeping old text.
			ItemInfo info = game.getUserInfo(cursor.getInt(columnIndex));
			((TextView) view).setText(info != null ? info.name : "");
			return true;
		case R.id.user_message:
			((TextView) view).setText(game.formatWithPlayerName(cursor.getString(columnIndex)));
			return true;
		// For example, 2153000 gives day 2, then 153000 / 10000 = 15 hours and 3000 / 100 = 30
		// minutes, shown as 15時30分 after the day.
		case R.id.tweet_sent:
			// sent は day * 1000000 + 時 * 10000 + 分 * 100
			int sent = cursor.getInt(columnIndex);
			((TextView) view).setText(game.formatDay(sent / 1000000)
					+ String.format(" %d時%02d分", (sent % 1000000) / 10000, (sent % 10000) / 100));
			return true;
		case R.id.star_image:
			view.setVisibility(game.hasSavedTweet(cursor.getInt(columnIndex)) ? View.VISIBLE : View.INVISIBLE);
			return true;
		default:
			return false;
		}
	}
}
