/*
 * Loads texts from an asset XML file into a list indexed by each element's id, and text reads them
 * back.
 */
package util;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.util.ArrayList;

/**
 * アイテム名の一覧 (gamedata/item.xml)。&lt;text id value/&gt; の id が Item の順番
 */
public class StoryData {
	private final ArrayList<String> texts = new ArrayList<String>();

	/**
	 * Errors propagate to the caller, and since the list is cleared first, a failed load leaves
	 * only what was read before the error.
	 */
	public void load(Context context, String filename) throws XmlPullParserException, IOException {
		texts.clear();
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(context.getAssets().open(filename), "UTF-8");
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
				eventType = parser.next()) {
			if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("text")) {
				// The id must be a non-negative number; a missing or non-numeric id throws.
				int id = Integer.parseInt(parser.getAttributeValue(null, "id"));
				// Gaps are padded with null. For example, ids 0 and 3 give size 4, and text(1) and
				// text(2) return null; a repeated id keeps the last value.
				while (texts.size() <= id) {
					texts.add(null);
				}
				texts.set(id, parser.getAttributeValue(null, "value"));
			}
		}
	}

	public int size() {
		return texts.size();
	}

	/** 範囲外は null */
	public String text(int id) {
		return id >= 0 && id < texts.size() ? texts.get(id) : null;
	}
}
