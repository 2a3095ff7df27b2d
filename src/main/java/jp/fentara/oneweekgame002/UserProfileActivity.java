/*
 * Shows one user's profile and that user's tweets, newest first, limited to tweets sent up to the
 * game's current time key. The user is the one whose author_id matches the "id" extra of the
 * launching intent. onCreate finds the views and adds a loading footer, and onStart loads the
 * tweets. onResume fills in name, occupation, avatar, age and gender from GameManager. Scrolling
 * to the end loads 200 more rows through the same loadTweets used for the first load.
 */
package jp.fentara.oneweekgame002;

import data.ItemInfo;
import common.TweetCursorAdapter;
import data.TweetUris;
import common.TweetViewBinder;

import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import util.PrefStore;
import util.QueryBuilder;

/**
 * ユーザープロフィール画面表示の表示
 *
 */
public class UserProfileActivity  extends BaseListActivity {

    /**
     * Taken from the "id" extra, -1 when absent; it filters the tweets and selects the profile
     * shown.
     */
    private int userId;
    private TextView occupationText;
    private TextView nameText;
    private ImageView avatarImage;
	private TextView ageText;
	private TextView profileText;
	
	
    private static final String TAG = "UserProfileActivity";
    
	private PrefStore prefs = new PrefStore();
    
    private static final String[] PROJECTION = {
		"_id",
		"author_id",
		"message",
		"sent"
	};
	

    Handler handler = new Handler();
    
    /**
     * Builds a new adapter over the current cursor each time it is called, and every non-report
     * load calls it.
     */
    private void initAdapter() {
		
		TweetCursorAdapter cursorAdapter = new TweetCursorAdapter(this,
				R.layout.tweetlist_item_avatar, cursor, new String[] {
						"author_id", "author_id",
						"message", "sent", "_id" },

				new int[] { R.id.user_image, R.id.user_name,
						R.id.user_message, R.id.tweet_sent ,R.id.star_image}, getIntent().getData(), PROJECTION,"sent DESC");

		TweetViewBinder binder = new TweetViewBinder();
		cursorAdapter.setViewBinder(binder);
		setListAdapter(cursorAdapter);
	}

    
	/**
	 * Uses the same gate and query building as the tweet list, without saved positions. The query
	 * always carries a LIMIT, and author_id must equal userId.
	 */
	protected void loadTweets(Intent intent,boolean report,final boolean isLoadMore) {
		
		GameManager gameMan = GameManager.getInstance();
		if( gameMan.loading )
			return;
		
		// Another screen's load started meanwhile sees this flag and returns at once.
		gameMan.loading = true;
		

		String queryString = intent.getStringExtra("query");
		final Intent activityIntent = getIntent();

		Uri timeUri = TweetUris.CONTENT_URI;

		QueryBuilder qb = new QueryBuilder();
		int limit = 0;
		int pos = 0;
		
		// A non-empty query is saved for suggestions and appended, URI-encoded, to the search URI.
		if (queryString != null && queryString.length() > 0) {
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					UserProfileActivity.this,
					"jp.fentara.oneweekgame002.TimelineSuggestionProvider",
					TimelineSuggestionProvider.DATABASE_MODE_QUERIES);
			suggestions.saveRecentQuery(queryString, null);
			
			Uri uri = TweetUris.SEARCH_URI;
			String encodedQuery = Uri.encode(queryString);
			timeUri = Uri.withAppendedPath(uri, encodedQuery);
		}

		activityIntent.putExtra("query", queryString);
		if (!timeUri.equals(activityIntent.getData())) {
			activityIntent.setData(timeUri);
		}
		
		int cnt = 0;
		if (qb.clauseCount == 0) {
			qb.reset();
		}
		
		// 現在表示済みづのレコード数取得
		if (this.cursor != null && !this.cursor.isClosed()) {
			// 表示済みのカーソルが存在するとき
			// 最後の表示位置を決定する
			
			// 自動読み込み時のレコード数
			cnt = this.cursor.getCount();
			
			// load-more: the adapter still shows it, and changeCursor closes it
			if (!report)
				this.cursor.close();
		}
		
        // With 150 rows shown, load-more asks for 350 and a plain load for 200; with 250 rows, a
        // plain load keeps 250.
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
        limit += cnt;
        
		// 新着のつぶやきが先に来るようにしておく
        String sortOrder = "sent DESC" + " LIMIT " + pos + "," + limit;
        
		// Hides tweets dated after the game's current time key.
		qb.add("sent <= ?",
				new String[] { gameMan.formatTimeKey(), },1);

		qb.add("author_id= ?",new String[] { String.valueOf(userId) },1);
		
		
		this.cursor = getContentResolver().query(timeUri, PROJECTION,
				qb.selection, qb.selectionArgs, sortOrder);

		// When report is true, the adapter keeps its old cursor for onScroll to swap.
		if(!report) {
			initAdapter();
		}
			
		gameMan.loading = false;		
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_profile);

		// Read before any load, since onStart queries by it.
		userId = getIntent().getIntExtra("id",-1);
		occupationText = (TextView) findViewById(R.id.user_occupation);
		nameText = (TextView) findViewById(R.id.user_name);
		avatarImage = (ImageView) findViewById(R.id.user_image);
		ageText = (TextView) findViewById(R.id.user_age);
		profileText = (TextView) findViewById(R.id.user_profile);
		
		contentLayout = new LinearLayout(getApplicationContext());
		contentLayout.setClickable(false);
		// The footer holds the loading indicator; it starts invisible and is shown only during
		// load-more.
		getListView().addFooterView(contentLayout);

		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		View progressLayout = inflater.inflate(R.layout.item_loading, null);
		contentLayout.addView(progressLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		contentLayout.setVisibility(View.INVISIBLE);

		this.getListView().setOnScrollListener(this);
		
		setupListeners();
		
	}


	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Rows with no positive id are ignored.
		if (id <= 0) {
			return;
		}

		Uri uri = ContentUris.withAppendedId(TweetUris.CONTENT_URI, id);
		String action = getIntent().getAction();

		if (Intent.ACTION_PICK.equals(action)
				|| Intent.ACTION_GET_CONTENT.equals(action)) {
			// The caller is waiting for a selected tweet, so return it now.
			setResult(RESULT_OK, new Intent().setData(uri));
			finish();
		} else {
			// Show the selected item
			Intent twitItem = new Intent(this, TweetActivity.class);
			twitItem.setData(uri);
			// Marks the tweet screen as opened from a profile.
			twitItem.putExtra("fromProfile", true);
			startActivity(twitItem);
		}
	}
	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		
		loadTweets(newIntent,false,false);
	}	

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {

		listItemCount = totalItemCount;
		
		boolean loadmore = false;
		
		// There is no ready gate here, so load-more can fire as soon as the list scrolls to its
		// end.
		if( loadingMore == false ) {
			if(visibleItemCount > 0 && firstVisibleItem > 0) {
				// For 101 rows, with first visible 90 and 11 visible, 90 + 11 >= 101 starts a
				// load.
				if(firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadmore = true;
				}
			}
		}
			
		if (loadmore) {
			loadingMore = true;
			Log.d(TAG,"Start Loading more items, total="+totalItemCount);
			contentLayout.setVisibility(View.VISIBLE);
			// The thread only posts to handler, so the load and the adapter swap run on the thread
			// that created handler.
			new Thread(new Runnable() {
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							loadTweets(getIntent(),true,true);
							contentLayout.setVisibility(View.INVISIBLE);
							// Swaps in the new cursor only when it holds more rows than the
							// adapter shows.
							if(cursor.getCount() > getListAdapter().getCount())
								((SimpleCursorAdapter)getListAdapter()).changeCursor(cursor);
							loadingMore = false;
						}
					});
				}
			}).start();
		}		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Loads on every start, including a return from the tweet screen.
		loadTweets(getIntent(),false,false);
	}

	// ここでプロフィールの更新を行う
	@Override
	protected void onResume() {
		super.onResume();
		GameManager gameMan = GameManager.getInstance();
		// Leaves the screen when the game has not started or is on day 0.
		if(gameMan == null || ! gameMan.initialized || gameMan.getDay() == 0 ) {
			finish();
			return;
		}		

		ItemInfo inf = gameMan.getUserInfo(userId);
		
		// The fields keep their layout values when no info exists for userId.
		if( inf != null ) {
			occupationText.setText(inf.occupation);
			nameText.setText(inf.name);
			int bitmapId = gameMan.getUserImage(userId);
			avatarImage.setImageResource(bitmapId);
			
			// 年齢 (設定されていない場合は不明)
			String ageStr;
			Resources res = getResources();
			
			// Age 0 means unknown; otherwise the number is followed by the age suffix string.
			if( inf.age == 0) {
				ageStr = res.getString(R.string.age_unknown);
			}
			else {
				ageStr = String.valueOf(inf.age) + res.getString(R.string.age);
			}
			// Two spaces separate age from gender. Gender 0, 1 and 2 select unknown, man and
			// woman; any other value adds nothing.
			ageStr += "  ";
					
			// 性別
			if( inf.gender == 0 ) {
				ageStr += res.getString(R.string.gender_unknown);
			} 
			else if( inf.gender == 1 ) {
				ageStr += res.getString(R.string.gender_man);
			}
			else if( inf.gender == 2 ) {
				ageStr += res.getString(R.string.gender_woman);
			}
			
			ageText.setText(ageStr);

			profileText.setText(inf.profile);
		}

		// Records that this screen has been shown at least once.
		if( !prefs.getBoolean(this, "loadedOnce", false) ) {
			prefs.putBoolean(this, "loadedOnce", true);
		}
		
	}
    
	@Override
	public boolean onSearchRequested() {
		Bundle appData = new Bundle();
		// The search receives the search URI through app data under "content_uri".
		appData.putParcelable("content_uri", TweetUris.SEARCH_URI);
		startSearch(null, false, appData, false);
		return true;
	}
}
