/*
 * Reads person entries from an asset XML file into a map keyed by id, which get then looks up.
 */
package data;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.util.HashMap;

/**
 * 登場人物の一覧。&lt;text id value occupation age gender profile/&gt; を id ごとに読む
 */
public class ItemData {
	private final HashMap<Integer, ItemInfo> users = new HashMap<Integer, ItemInfo>();

	public void load(Context context, String filename) {
		// The map is cleared first, so a reload replaces every earlier entry.
		users.clear();
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(context.getAssets().open(filename), "UTF-8");
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
					eventType = parser.next()) {
				// The tag name is matched ignoring case, and every other element is skipped.
				if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("text")) {
					ItemInfo info = new ItemInfo();
					info.name = parser.getAttributeValue(null, "value");
					info.occupation = parser.getAttributeValue(null, "occupation");
					// A missing age or gender attribute becomes 0, while missing text attributes
					// stay null.
					info.age = parseInt(parser.getAttributeValue(null, "age"));
					info.gender = parseInt(parser.getAttributeValue(null, "gender"));
					info.profile = parser.getAttributeValue(null, "profile");
					// An element with no id is stored under 0, and a repeated id replaces the
					// earlier entry.
					users.put(parseInt(parser.getAttributeValue(null, "id")), info);
				}
			}
		} catch (IOException e) {
			// On a read or parse error the stack trace is printed and the entries read so far are
			// kept.
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	private static int parseInt(String value) {
		return value != null ? Integer.parseInt(value) : 0;
	}

	/** 無い id は null */
	public ItemInfo get(int id) {
		return users.get(id);
	}
}
