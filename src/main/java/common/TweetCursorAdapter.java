/*
 * A SimpleCursorAdapter that can colour the list view's checked row. The other rows are left
 * transparent.
 */
package common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * つぶやき一覧のアダプタ。trackSelection なら listView で選ばれている行を目立たせる
 */
public class TweetCursorAdapter extends SimpleCursorAdapter {
	public boolean trackSelection = false;
	public ListView listView;

	public TweetCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
			Uri uri, String[] projection, String sortOrder) {
		// Flags 0 means the adapter registers no content observer of its own.
		super(context, layout, c, from, to, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		if (trackSelection && listView != null) {
			// Every row is set one way or the other because convertView may be a recycled,
			// highlighted row. With no checked row, getCheckedItemPosition returns -1 and matches
			// nothing.
			view.setBackgroundColor(listView.getCheckedItemPosition() == position ? 0xFF335577 : Color.TRANSPARENT);
		}
		return view;
	}
}
