/*
 * Lists tweets from the tweet content provider, newest first. Only tweets sent up to the game's
 * current time key and written by authors 0 through getAuthorCount()-1 are shown, optionally
 * narrowed by a search query from the intent. loadTweets builds the query and swaps the cursor
 * into a TweetCursorAdapter, while GameManager.loading keeps loads from overlapping. onPause saves
 * the scroll position as tweet ids in preferences and clears ready. onResume reloads, then
 * restores the position and sets ready again, which re-enables load-more on scroll.
 */
package jp.fentara.oneweekgame002;

import common.TweetCursorAdapter;
import data.TweetUris;
import common.TweetViewBinder;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import util.PrefStore;
import util.QueryBuilder;

/**
 * つぶやきリスト表示
 */
public class TweetListActivity extends BaseListActivity {

	/**
	 * Columns read from the provider; initAdapter binds author_id twice, to the avatar view and to
	 * the name view.
	 */
	public static final String[] PROJECTION = {
		"_id",
		"author_id",
		"message",
		"sent"
	};
	
	protected TweetCursorAdapter cursorAdapter;
	protected long lastPosition = 0;
	/**
	 * False from onPause until restorePosition finishes. While false, loadTweets reads the saved
	 * fetch id instead of counting current rows, and onScroll does nothing.
	 */
	protected boolean ready = false;
    Handler handler = new Handler();
	
	private static final String TAG = "TweetListActivity";
	private static final String KEY_LAST_POSITION = "last_position";
	private static final String KEY_LAST_QUERY = "_querystring";

	private PrefStore prefs = new PrefStore();

	/**
	 * Builds the adapter only once; later loads swap cursors through changeCursor.
	 */
	private void initAdapter() {
		if(cursorAdapter != null) {
			return;
		}
		
		TweetCursorAdapter adapter = new TweetCursorAdapter(this,
				R.layout.tweetlist_item_avatar, cursor, new String[] {
						"author_id", "author_id",
						"message", "sent", "_id" },

				new int[] { R.id.user_image, R.id.user_name,
						R.id.user_message, R.id.tweet_sent ,R.id.star_image}, getIntent().getData(), PROJECTION,"sent DESC");

		TweetViewBinder binder = new TweetViewBinder();
		adapter.setViewBinder(binder);
		cursorAdapter = adapter;

		setListAdapter(adapter);
	}

	private int findPosition(final long id) {
		int refound = -1;

		ListView listView = getListView();

		int itemCount = listView.getCount();
		Log.v(TAG, "item count: " + itemCount);

		boolean found = false;
		int i;
		for (i = 0; i < itemCount; i++) {
			if (listView.getItemIdAtPosition(i) == id) {
				found = true;
				break;
			}
		}

		if (found) {
			refound = i;
		}

		return refound;
	}
	
	private void onReloadClicked() {
		reload();
	}
	
	
	/**
	 * The key is "last_position" plus the timeline type, then "_search" while a query is active
	 * and "_last" for the fetch id. For example, the search fetch key ends in "_search_last".
	 */
	private String positionKey(final boolean isFetch) {
		return KEY_LAST_POSITION + timelineType + (hasQuery ? "_search" : "") + (isFetch ? "_last" : "");
	}

	private String queryKey() {
		return KEY_LAST_POSITION + timelineType + KEY_LAST_QUERY;
	}
	
	/**
	 * getSavedPosition gives -1 or -3 when nothing applies, so only positive ids are looked up.
	 */
	private void restorePosition() {
		try {
			final long startPosition = getSavedPosition(false);

			// リストの復元
			int position = -1;
			if (startPosition > 0) {
				position = findPosition(startPosition);
			}

			if (position >= 0) {
				// 見つかったので、最後に見ていた位置に移動する
				getListView().setSelectionFromTop(position, 0);
			} else {
				// When the id is not found, a search starts at the top. Otherwise the count
				// includes the loading footer, so count - 2 is the last tweet row.
				if (hasQuery) {
					position = 0;
				} else {
					position = getListView().getCount() - 2;
				}
				if (position >= 0) {
					// 最後の位置にあわせる
					scrollToPosition(position);
				}
			}

		} catch (Exception e) {
			// 例外を飲み込み
			prefs.remove(this, positionKey(false));
		}

		// Set even after a failure, so onScroll can load more and loadTweets counts rows again.
		ready = true;
	}
	
	/**
	 * Saves two tweet ids: the first visible row and the row 200 further down, both clamped to
	 * count - 2 to skip the footer. With 100 tweets plus the footer (count 101) and row 10 first
	 * visible, start is row 10's id and end is row 99's id. Nothing is saved unless the start id
	 * is positive.
	 */
	private void savePosition() {
		int currentPosition = getListView().getFirstVisiblePosition();
		long startPosition = 0;
		long endPosition = 0;
		final ListAdapter adapter = getListView().getAdapter();
		if (adapter == null) {
			return;
		}

		if (currentPosition >= adapter.getCount() - 1) {
			currentPosition = adapter.getCount() - 2;
		}
		if (currentPosition >= 0) {
			startPosition = adapter.getItemId(currentPosition);

			currentPosition += 200;
			if (currentPosition >= adapter.getCount() - 1) {
				currentPosition = adapter.getCount() - 2;
			}
			if (currentPosition >= 0) {
				endPosition = adapter.getItemId(currentPosition);
			} else {
				endPosition = startPosition;
			}
		}

		if (startPosition > 0) {
			prefs.putLong(this, positionKey(false), startPosition);
			prefs.putLong(this, positionKey(true), endPosition);
			if (hasQuery) {
				prefs.putString(this, queryKey(), query);
			}
		}
	}

	/**
	 * Places the row 30 pixels above the list's bottom edge, so it appears near the bottom of the
	 * screen.
	 */
	private void scrollToPosition(final int position) {

		Log.v(TAG, "setSelectionAtBottom, 1");
		final int offset = getListView().getHeight() - 30;
		Log.v(TAG, "set position of last item to " + offset + "px");
		// リストビューをスクロール
		getListView().setSelectionFromTop(position, offset);
	}	
	
	public void reload() {
		loadTweets(getIntent(), false, false);
	}

	/**
	 * Returns the saved id, -1 when none is stored, or -3 when the active query differs from the
	 * one saved; with no query, the stored query is ignored.
	 */
	public long getSavedPosition(final boolean isFetch) {
		if (!hasQuery
				|| query.compareTo(prefs.getString(this, queryKey(), "")) == 0) {
			return prefs.getLong(this, positionKey(isFetch), -1);
		} else {
			return -3;
		}
	}
	
	/**
	 * When report is true, the current cursor stays open and the adapter is left untouched, for
	 * the load-more caller to swap in. When isLoadMore is true, the load asks for 200 rows beyond
	 * the current count.
	 */
	protected void loadTweets(final Intent intent, final boolean report,final boolean isLoadMore) {
	
		GameManager gameMan = GameManager.getInstance();
		if( gameMan.loading )
			return;
		
		// UserProfileActivity checks the same flag, so a load started meanwhile returns at once.
		gameMan.loading = true;
		

		String queryString = intent.getStringExtra("query");
		final Intent activityIntent = getIntent();

		Uri timeUri = TweetUris.CONTENT_URI;

		QueryBuilder qb = new QueryBuilder();
		int limit = 0;
		int pos = 0;
		
		// 新着のつぶやきが先に来るようにしておく
		String sortOrder = "sent DESC";
		
		// A non-empty query is saved for search suggestions and appended, URI-encoded, to the
		// search URI.
		if (queryString != null && queryString.length() > 0) {
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					TweetListActivity.this,
					"jp.fentara.oneweekgame002.TimelineSuggestionProvider",
					TimelineSuggestionProvider.DATABASE_MODE_QUERIES);
			suggestions.saveRecentQuery(queryString, null);
			
			Uri uri = TweetUris.SEARCH_URI;
			String encodedQuery = Uri.encode(queryString);
			timeUri = Uri.withAppendedPath(uri, encodedQuery);
		}

		// Stored on the activity's own intent so reload and initAdapter see the current query and
		// URI.
		activityIntent.putExtra("query", queryString);
		if (!timeUri.equals(activityIntent.getData())) {
			activityIntent.setData(timeUri);
		}
		
		int cnt = 0;
		if (qb.clauseCount == 0) {
			qb.reset();
		}

		// 最後表示位置を制御
		long endPosition = -1;
		// Only the first load after onPause uses the saved fetch id; once ready, loads size
		// themselves from the rows already shown.
		if (!ready) {
			endPosition = getSavedPosition(true);
		}

		// 現在表示済みづのレコード数取得
		if (this.cursor != null && !this.cursor.isClosed()) {
			// 表示済みのカーソルが存在するとき
			// 最後の表示位置を決定する
			if (ready) {
				// 自動読み込み時のレコード数
				cnt = this.cursor.getCount();
			}

			// いったん閉じる
			// load-more: the adapter still shows it, and changeCursor closes it
			if (!report) {
				// On a normal load the old cursor is closed here, before the new query replaces
				// it.
				this.cursor.deactivate();
				this.cursor.close();
			}
		}

		// With a saved id the query has no LIMIT and returns every tweet whose _id is at or above
		// it, so the saved rows and newer ones load in one pass.
		if (endPosition > 0) {
			// 前回表示位置が取れた場合
			// 1回で新着も含めて読み込む
			qb.add("_id >= ?", new String[] { String.valueOf(endPosition) }, 1);
			
		} else {
			// 初期表示の場合

			if (isLoadMore) {
				// 追加分読み込みのときは、既存分＋N件にする
				// それ以外なら、カーソルに既存分表示済み
				cnt += 200;
			} else {
				if (cnt < 200) {
					// 既存分が無い場合だけN件とする
					cnt = 200;
				}
			}

			// With 150 rows shown and ready, load-more gives LIMIT 0,350 and a plain reload gives
			// 0,200; with 300 rows, a reload keeps 0,300.
			limit += cnt;
			sortOrder += " LIMIT " + pos + "," + limit;
			
		}
		// Hides tweets dated after the game's current time key.
		qb.add("sent <= ?",
				new String[] { gameMan.formatTimeKey(), },1);
		
		
		// Builds one placeholder per author id 0..getAuthorCount()-1. For 3 this gives "author_id IN
		// (?,?,?)" with "0","1","2". With 0, no query runs and the old cursor stays closed.
		String[] args = new String[gameMan.getAuthorCount()];
		String authorClause;
		authorClause = "author_id IN (";
		
		int argCount=0;
		for (int i = 0; i < gameMan.getAuthorCount(); i++) {
			if(argCount > 0)
				authorClause += ",";
			authorClause += "?";
			args[argCount] = String.format("%d", i);
			argCount++;
		}
		authorClause += ")";
		
		if(argCount > 0) {
			qb.add(authorClause, args, argCount);

			this.cursor = getContentResolver().query(timeUri, PROJECTION,
					qb.selection, qb.selectionArgs, sortOrder);
			
			if(!report) {
				if( cursorAdapter != null)
					cursorAdapter.changeCursor(cursor);
				else
					initAdapter();
			}
		}
			
		gameMan.loading = false;		
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tweetlist);
		
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey("isLoading")) {
			loadingMore = savedInstanceState.getBoolean("isLoading");
		}
		contentLayout = new LinearLayout(getApplicationContext());
		contentLayout.setClickable(false);
		// The footer holds the loading indicator and adds one row to the list's count, which
		// savePosition and restorePosition allow for.
		getListView().addFooterView(contentLayout);

		final LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		final View progressLayout = inflater.inflate(R.layout.item_loading, null);
		contentLayout.addView(progressLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		contentLayout.setVisibility(View.INVISIBLE);
		
		this.getListView().setOnScrollListener(this);
		
		setupListeners();
		
		// 再読み込みボタン
        final Button reloadButton = (Button)findViewById(R.id.reload_btn);
        reloadButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onReloadClicked();
			}
        });	
        
	}
	
	@Override
    public void onDestroy() {
    	GameManager gameMan = GameManager.getInstance();
    	gameMan.tweetListActivity = null;
    	super.onDestroy();
    }


	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if( id <= 0)
			return;

		Uri uri = ContentUris.withAppendedId(TweetUris.CONTENT_URI, id);
		String action = getIntent().getAction();

		if (Intent.ACTION_PICK.equals(action)
				|| Intent.ACTION_GET_CONTENT.equals(action)) {
			// The caller is waiting for a selected tweet, so return it now.
			setResult(RESULT_OK, new Intent().setData(uri));
			finish();
		} else {
			// Show the selected item
			Intent intent = new Intent(this, TweetActivity.class);
			intent.setData(uri);
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret;
		switch(keyCode)
		{	
			// Back does not reach super. Yes moves the task back and kills the process; No only
			// closes the dialog.
			case KeyEvent.KEYCODE_BACK:
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setMessage(R.string.alert_close_game);
				dlg.setPositiveButton(R.string.alert_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								moveTaskToBack(true);
								android.os.Process.killProcess(android.os.Process.myPid());
								finish();
							}
				});
				dlg.setNegativeButton(R.string.alert_no,
						new DialogInterface.OnClickListener() {
							// 何もしない
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
				});
				dlg.setCancelable(true);
				AlertDialog alert = dlg.create();
				alert.show();
				return false;
			default:
				ret = super.onKeyDown(keyCode, event);
		}
		return(ret);
	}	
	
	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		
		loadTweets(newIntent,false,false);
	}	

	@Override
	protected void onPause() {
		// Position is neither saved nor restored while fastScrollLocked is set.
		if( !fastScrollLocked )
			savePosition();
		
		// Makes the next load read the saved fetch id and keeps onScroll idle until
		// restorePosition runs.
		ready = false;
		
		GameManager gameMan = GameManager.getInstance();
    	gameMan.tweetListActivity = null;
    	
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GameManager gameMan = GameManager.getInstance();
		
		if(gameMan == null || ! gameMan.initialized || gameMan.getDay() == 0 ) {
			finish();
			return;
		}
		
		gameMan.tweetListActivity = this;
        
		// Reload runs before restorePosition so the saved ids can be found among the loaded rows.
		reload();
		
		if( !gameMan.bgmDisabled && !gameMan.tweetBgmDisabled )
			gameMan.playBgm(this,8,false);
		else
			gameMan.stopBgm();
		
		if( !fastScrollLocked )
			restorePosition();
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {

		outState.putBoolean("isLoading", loadingMore);
		
        super.onSaveInstanceState(outState);
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {

		listItemCount = totalItemCount;
		
		boolean loadmore = false;
		
		if( !ready)
			return;
		
		if( loadingMore == false ) {
			// Load-more fires only when the last row is visible and the list is not at the top,
			// and only once until loadingMore is cleared.
			if(visibleItemCount > 0 && firstVisibleItem > 0) {
				// With 101 rows, first visible 90 and 11 visible, 90 + 11 >= 101 starts a load.
				if(firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadmore = true;
				}
			}
		}
			
		if (loadmore) {
			loadingMore = true;
			Log.d(TAG,"Start Loading more items, total="+totalItemCount);
			contentLayout.setVisibility(View.VISIBLE);
			// The thread only posts back to handler, so loadTweets and the adapter change run on
			// the thread that created handler.
			new Thread(new Runnable() {
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							loadTweets(getIntent(),true,true);
							contentLayout.setVisibility(View.INVISIBLE);
							// The new cursor is swapped in only if it has more rows; if loadTweets
							// returned early, the cursor is unchanged and nothing is swapped.
							if(ready && cursor.getCount() > getListAdapter().getCount())
								((SimpleCursorAdapter)getListAdapter()).changeCursor(cursor);
							loadingMore = false;
						}
					});
				}
			}).start();
		}		
	}

	@Override
	public boolean onSearchRequested() {
		Bundle appData = new Bundle();
		appData.putParcelable("content_uri", TweetUris.SEARCH_URI);
		startSearch(null, false, appData, false);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		GameManager gameMan = GameManager.getInstance();
		// Registers this screen with GameManager; onResume, which follows, reloads again.
		gameMan.tweetListActivity = this;
		
		reload();
	}


}
