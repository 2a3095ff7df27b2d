/*
 * Sets up the database on creation and reads an optional search query from the intent that started
 * the screen or from any later one. It closes its cursor when the screen pauses, stops or is
 * destroyed. Subclasses supply the cursor, the list contents and contentLayout. This class
 * registers its listeners, turns fast scrolling on during a fling and off again on pause, and
 * leaves the scroll and item-click callbacks empty for subclasses to fill in.
 */
package jp.fentara.oneweekgame002;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import data.DbSetup;
import data.TweetUris;

public class BaseListActivity extends ListActivity implements OnScrollListener,
        OnItemClickListener {
    private static final String TAG = "e";

    protected int listItemCount = 0;
    protected boolean fastScrollLocked = false;

    protected int timelineType = 0;
    protected boolean hasQuery = false;
    protected String query = "";
    protected boolean loadingMore;
    protected long preferencesChangeTime = 0;

    protected LinearLayout contentLayout;
    protected Cursor cursor;

    /**
     * Not called from this class; a subclass calls it once its list view exists, so that both
     * context menus and item clicks reach this activity.
     */
    protected void setupListeners() {
        getListView().setOnCreateContextMenuListener(this);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        Log.d(TAG, "Content changed");
    }

    /**
     * Rebuilds the search state from an intent. A missing or empty "query" extra leaves hasQuery
     * false and query as the empty string, so later code never sees null. timelineType becomes 1
     * whatever the intent holds.
     */
    private void applyIntent(Intent intent) {
        query = intent.getStringExtra("query");
        hasQuery = (query != null && query.length() > 0);
        if (!hasQuery) {
            query = "";
        }

        timelineType = 1;

        // clear the search extras on the activity's own intent, unless it is the one that
        // started the activity: that search is still to be shown
        if (intent != getIntent()) {
            Intent ownIntent = getIntent();
            ownIntent.removeExtra("query");
            ownIntent.removeExtra("app_data");

            // The stored intent now points at the tweet content URI without search extras, so a
            // later getIntent() does not bring back the old search.
            ownIntent.setData(TweetUris.CONTENT_URI);
        }

        Log.v(TAG, "setTimelineType; type=\"" + timelineType + "\"");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DbSetup.setup(getApplicationContext(), this);

        // Defaults to 0 when the "preferences_change_time" key has never been written.
        preferencesChangeTime = DbSetup.getDefaultSharedPreferences().getLong("preferences_change_time", 0);
        Log.d(TAG, "onCreate, preferencesChangeTime=" + preferencesChangeTime);

        applyIntent(getIntent());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return super.onCreateDialog(id);
    }

    @Override
    public void onDestroy() {
        // The isClosed check covers a cursor that onPause or onStop has already closed. The field
        // is set to null only here.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
            cursor = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.v(TAG, "onNewIntent"); //$NON-NLS-1$

        applyIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause"); //$NON-NLS-1$
        // Fast scrolling, which a fling switches on, is switched off when the screen is left
        // unless a subclass has set fastScrollLocked.
        if (!fastScrollLocked) {
            ((ListView) findViewById(android.R.id.list))
                    .setFastScrollEnabled(false);
        }
        // The cursor is released on every pause, but the field keeps the closed cursor, which the
        // isClosed checks in onStop and onDestroy take into account.
        if (cursor != null && !cursor.isClosed()) {
            cursor.deactivate();
            cursor.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume"); //$NON-NLS-1$
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a fling turns fast scrolling on; other scroll states leave it as it is until
        // onPause turns it off.
        if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            view.setFastScrollEnabled(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (cursor != null && !cursor.isClosed()) {
            cursor.deactivate();
            cursor.close();
        }
    }
}
