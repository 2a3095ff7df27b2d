/*
 * Shows one tweet, read through the content provider at the URI carried in the launching intent,
 * with its author, text, send time and a toggle that saves or forgets it in GameManager. onCreate
 * binds the views, wires the listeners and runs the query. onResume then moves to the first row
 * and fills every view, so the cursor is only positioned once onResume has run. When launched with
 * the fromProfile extra, tapping the author area does nothing; otherwise it opens that author's
 * profile.
 */
package jp.fentara.oneweekgame002;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class TweetActivity extends Activity {
	private final static String TAG = TweetActivity.class.getSimpleName();

	/**
	 * These names match the keys of the provider's projection map; naming any other column makes
	 * the query fail and leaves the cursor null.
	 */
	private static final String[] COLUMNS = {
	    BaseColumns._ID,
		"author_id",
		"message",
		"sent",
	};

	private Uri uri;
	private Cursor cursor;
	
	private TextView userNameView;
	private ImageView userImageView;
	private TextView messageView;
	private TextView sentView;
	private LinearLayout userArea;
	private Button rememberButton;
	private ImageView starImage;
	
	public boolean remembered;
	private int tweetId;
	private boolean fromProfile;
	
	/**
	 * Flips the saved state in GameManager, mirrors it on the button label and star, then shows a
	 * toast. It relies on tweetId and remembered having been set by onResume.
	 */
	void toggleRemember() {
		GameManager game = GameManager.getInstance();
		
		String text;
		if (remembered) {
			game.removeSavedTweet(tweetId);
			remembered = false;
			
			rememberButton.setText("覚える");
			starImage.setVisibility(View.INVISIBLE);
			
			text = "このつぶやきを忘れました！";
		}
		else {
			game.addSavedTweet(tweetId);
			remembered = true;
			
			rememberButton.setText("忘れる");
			starImage.setVisibility(View.VISIBLE);
			
			text = "このつぶやきを覚えました！";
		}
					Toast.makeText(TweetActivity.this, text, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.tweetview);
	
		Intent intent = getIntent();
		uri = intent.getData();
		fromProfile = intent.getBooleanExtra("fromProfile", false);
				
		userNameView = (TextView) findViewById(R.id.user_name);
		userImageView = (ImageView) findViewById(R.id.user_image);
		messageView = (TextView) findViewById(R.id.user_message);
		sentView = (TextView) findViewById(R.id.tweet_sent);
		userArea = (LinearLayout) findViewById(R.id.user_area);
		rememberButton = (Button) findViewById(R.id.remember_btn);
		starImage = (ImageView) findViewById(R.id.star_image);
		
		if (!fromProfile) {
			userArea.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Reads from the row that onResume moved to, so the click depends on the
					// cursor already being positioned.
					int authorId = cursor.getInt(cursor.getColumnIndex("author_id"));
					Intent intent = new Intent(TweetActivity.this, UserProfileActivity.class);
					intent.putExtra("id", authorId);
					startActivity(intent);
				}
			});
		}
		
		rememberButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
					toggleRemember();
			}
		});

		
		cursor = getContentResolver().query(uri, COLUMNS, null, null, null);
		}
		
	
	@Override
	protected void onDestroy() {
		ClockView clockview = (ClockView) findViewById(R.id.clockview);
		if (clockview != null) {
			clockview.stop();
		}
		if (cursor != null) {
			cursor.close();
		}
		super.onDestroy();
	}



	@Override
	protected void onResume() {
		super.onResume();
		
		GameManager game = GameManager.getInstance();
		
		// A null cursor comes from a failed provider query; the screen then keeps its empty layout
		// and only logs.
		if (cursor != null) {
			cursor.moveToFirst();

			tweetId = cursor.getInt(cursor.getColumnIndex("_id"));
			remembered = game.hasSavedTweet(tweetId);
			
			int authorId = cursor.getInt(cursor.getColumnIndex("author_id"));
			String authorName = game.getUserInfo(authorId).name;

			String text = cursor.getString(cursor.getColumnIndex("message"));
			int sent = cursor.getInt(cursor.getColumnIndex("sent"));

			
			userNameView.setText(authorName);
			int imageResId = game.getUserImage(authorId);
			userImageView.setImageResource(imageResId);
			
			messageView.setLinksClickable(true);
			messageView.setFocusable(true);
			messageView.setFocusableInTouchMode(true);
			messageView.setText(game.formatWithPlayerName(text));
			Linkify.addLinks(messageView, Linkify.ALL);
				
			// sent is encoded as day * 1000000 + hour * 10000 + minute * 100 + second
			String date = game.formatDay(sent/1000000) + String.format(" %d時%02d分", (sent%1000000) / 10000, (sent%10000) / 100);
			// For sent 3142530 the text is formatDay(3) followed by " 14時25分", and the seconds
			// part, 30, is dropped.
			sentView.setText(date);
				
			// The button label and star are reset on each resume from GameManager, so a change
			// made on another screen shows on return.
			if (remembered) {
				rememberButton.setText("忘れる");
				starImage.setVisibility(View.VISIBLE);
			}
			else {
				rememberButton.setText("覚える");
				starImage.setVisibility(View.INVISIBLE);
			}
				
		}
		else{
			Log.e(TAG, "false cursor found");
		}
		}
	}
