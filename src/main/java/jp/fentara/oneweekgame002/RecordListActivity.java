/*
 * Lists the tweets the player has saved, newest first, and lets the player pick one to remember or
 * forget. runQuery reads the ids in GameManager.savedTweets and asks the content provider for
 * those rows dated no later than the current in-game time, through a search URI when there is a
 * query. It then rebuilds the list adapter on the new cursor. reloadRecords reruns it with the
 * activity's own intent, and runQuery writes the last query and URI back into that intent, so
 * later reloads repeat the same search.
 */
package jp.fentara.oneweekgame002;

import common.TweetCursorAdapter;
import data.TweetUris;
import common.TweetViewBinder;
import util.QueryBuilder;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.SearchRecentSuggestions;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

public class RecordListActivity extends ListActivity {

	/**
	 * Columns read from the provider. setupAdapter binds author_id twice, to the avatar and to the
	 * name view, and binds _id to the star image.
	 */
	public static final String[] PROJECTION = new String[] { "_id",
			"author_id", "message",
			"sent",	
	};

	public Button rememberButton;
	public Button forgetButton;

	private void setupAdapter() {

		TweetCursorAdapter adapter = new TweetCursorAdapter(this,
				R.layout.recordlist_item_avatar, mCursor, new String[] {
						"author_id", "author_id",
						"message", "sent",
						"_id" }, new int[] { R.id.user_image,
						R.id.user_name, R.id.user_message, R.id.tweet_sent,
						R.id.star_image },
				getIntent().getData(), RecordListActivity.PROJECTION,
				"sent DESC");

		adapter.trackSelection = true;
		adapter.listView = getListView();
		adapter.setViewBinder(new TweetViewBinder());

		setListAdapter(adapter);

	}

	private void forgetItem() {
		final ListView listView = getListView();

		// Returns -1 when nothing is checked, and then nothing happens.
		int position = listView.getCheckedItemPosition();
		if (position >= 0) {
			GameManager game = GameManager.getInstance();

			// A cursor adapter returns its cursor moved to that row, so _id is read from the
			// chosen record.
			Cursor c = (Cursor) getListAdapter().getItem(position);

			if (c != null) {
				game.removeSavedTweet(c.getInt(c.getColumnIndex("_id")));
				
				Toast.makeText(RecordListActivity.this,
						"このつぶやきを忘れました！", Toast.LENGTH_LONG).show();

				// リストを再読込
				reloadRecords();

				// The reloaded list no longer holds the checked row, so both buttons wait for a
				// new choice.
				rememberButton.setEnabled(false);
				forgetButton.setEnabled(false);

			}
		}
	}

	private void selectRecord() {
		final ListView listView = getListView();

		int position = listView.getCheckedItemPosition();
		if (position >= 0) {
			GameManager game = GameManager.getInstance();

			Cursor c = (Cursor) getListAdapter().getItem(position);
			if (c != null) {
				// Leaves the chosen id for whatever tab 2 shows; the parent activity must be a
				// TabActivity, or the cast below fails.
				game.selectedId = c.getInt(c.getColumnIndex("_id"));

				((TabActivity) RecordListActivity.this.getParent())
						.getTabHost().setCurrentTab(2);
			}
		}

	}

	/**
	 * Cursor behind the current adapter, closed before a replacement is made and in onDestroy.
	 */
	protected Cursor mCursor;

	public void reloadRecords() {
		runQuery(getIntent(), false, false);
	}

	protected void runQuery(Intent queryIntent, boolean expanded,
			boolean reserved) {
		GameManager game = GameManager.getInstance();
		// loading is a flag on the shared GameManager, so a query started while another is still
		// running is dropped, not queued.
		if (game.loading) {
			return;
		}

		game.loading = true;

		String query = queryIntent.getStringExtra(SearchManager.QUERY);

		Intent currentIntent = getIntent();
		Uri data = TweetUris.CONTENT_URI;

		QueryBuilder selection = new QueryBuilder();
		// A non-empty query is saved as a recent search suggestion and appended, URI-encoded, to
		// the search URI; otherwise the plain content URI is used.
		if (query != null && query.length() > 0) {
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					this,
					"jp.fentara.oneweekgame002.TimelineSuggestionProvider",
					TimelineSuggestionProvider.DATABASE_MODE_QUERIES);
			suggestions.saveRecentQuery(query, null);

			data = Uri.withAppendedPath(TweetUris.SEARCH_URI, Uri.encode(query));
		}

		// Stored even when null, which clears an earlier query so the next reload lists every
		// saved tweet again.
		currentIntent.putExtra(SearchManager.QUERY, query);

		Uri currentDataUri = currentIntent.getData();
		if (!data.equals(currentDataUri)) {
			currentIntent.setData(data);
		}

		if (selection.clauseCount == 0)
			selection.reset();

		// Take the old cursor so we can close it once we have a new cursor
		if (mCursor != null && !mCursor.isClosed()) {
			// With expanded set, the old cursor is kept open and the adapter is not rebuilt.
			if (!expanded)
				mCursor.close();
		}

		int size = game.savedTweets.size();
		
		if (size > 0) {
			
			String[] params = new String[size];

			String wheres = "";
			// Builds one placeholder per saved id; for example, ids 4 and 9 give "_id = ? OR _id =
			// ?" with the arguments "4" and "9".
			for (int i = 0; i < size; i++) {
				params[i] = String.valueOf(game.savedTweets.get(i));
				if (i > 0)
					wheres += " OR ";
				wheres += "_id = ?"; 
			}

			selection.add(wheres, params, size);

			// ゲーム内時間以下のつぶやきのみ
			params = new String[] { game.formatTimeKey() };
			selection.add("sent <= ?", params, 1);

			mCursor = getContentResolver().query(data, PROJECTION,
					selection.selection, selection.selectionArgs,
					"sent DESC");

			if (!expanded)
				setupAdapter();

		} else if (!expanded) {
			// No saved tweet left: the list is emptied, not left on the cursor closed above.
			mCursor = null;
			setupAdapter();
		}

		game.loading = false;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recordlist);

		final ListView list = getListView();
		list.setItemsCanFocus(true);
		// Single choice is what lets getCheckedItemPosition report the tapped row to the two
		// buttons.
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		rememberButton = (Button) findViewById(R.id.remember_btn);
		rememberButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectRecord();
			}
		});

		rememberButton.setEnabled(false);

		forgetButton = (Button) findViewById(R.id.forget_btn);
		forgetButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				forgetItem();
			}

		});

		forgetButton.setEnabled(false);

		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				rememberButton.setEnabled(true);
				forgetButton.setEnabled(true);
			}
		});

		list.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				rememberButton.setEnabled(true);
				forgetButton.setEnabled(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				rememberButton.setEnabled(false);
				forgetButton.setEnabled(false);
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setMessage(R.string.alert_close_game);
			alertDialog.setPositiveButton(R.string.alert_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							moveTaskToBack(true);
							Process.killProcess(Process.myPid());
							finish();

						}
					});

			alertDialog.setNegativeButton(R.string.alert_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// off
						}
					});

			alertDialog.setCancelable(true);
			AlertDialog dialog = alertDialog.create();

			dialog.show();

			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (mCursor != null) {
			mCursor.close();
		}
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);

		runQuery(newIntent, false, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		GameManager game = GameManager.getInstance();
		// The list is shown only for an initialized game past day 0; otherwise the activity closes
		// itself.
		if (game != null && game.initialized) {
			if (game.getDay() == 0) {
				finish();
			} else {
				reloadRecords();
			}
		} else {
			finish();
		}
		
	}

	@Override
	public boolean onSearchRequested() {
		Bundle appData = new Bundle();
		appData.putParcelable("content_uri", TweetUris.SEARCH_URI);
		// Passes SEARCH_URI as app data; a search intent handed to onNewIntent is run by runQuery.
		startSearch(null, false, appData, false);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		reloadRecords();
	}
}
