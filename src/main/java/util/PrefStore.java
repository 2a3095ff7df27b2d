/*
 * Typed reads and writes on one named, private SharedPreferences file, looked up from the given
 * context on each call. Every write ends in commit, which applies it before returning. Integer
 * lists are stored as one comma-joined string, and classes are stored by their names.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * 名前付きの SharedPreferences に値を読み書きする
 */
public class PrefStore {
	/**
	 * This is the file name shared by every call; the no-argument constructor uses "PrefStore".
	 */
	private final String name;

	public PrefStore(String name) {
		this.name = name;
	}

	public PrefStore() {
		this("PrefStore");
	}

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public int getInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public long getLong(Context context, String key, long defValue) {
		return prefs(context).getLong(key, defValue);
	}

	public void putLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public boolean getBoolean(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	/** null を渡すとキーを消す */
	public void putString(Context context, String key, String value) {
		if (value == null) {
			remove(context, key);
		} else {
			prefs(context).edit().putString(key, value).commit();
		}
	}

	/** カンマ区切りで保存した整数リスト。保存が無ければ空のリストを返す */
	public ArrayList<Integer> getIntList(Context context, String key) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		String stored = getString(context, key, "");
		// For example, "3,1,4" reads as [3, 1, 4]. With nothing stored, "" splits to one empty
		// part, which the length check skips, so the list is empty.
		for (String s : stored.split(",")) {
			if (s.length() > 0) {
				// A part that is not a number throws NumberFormatException.
				list.add(Integer.valueOf(s));
			}
		}
		return list;
	}

	public void putIntList(Context context, String key, ArrayList<Integer> list) {
		if (list == null) {
			remove(context, key);
			return;
		}
		StringBuilder sb = new StringBuilder();
		// For example, [3, 1, 4] is stored as "3,1,4". An empty list stores "", which reads back
		// as an empty list, whereas a null list removes the key.
		for (Integer value : list) {
			if (sb.length() > 0) sb.append(',');
			sb.append(value);
		}
		putString(context, key, sb.toString());
	}

	/** クラス名で保存したクラス。無いか読めなければ defValue */
	public Class<?> getClassValue(Context context, String key, Class<?> defValue) {
		String className = getString(context, key, null);
		if (className == null) return defValue;
		try {
			// The stored name must be a class the loader can find; otherwise defValue comes back.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			return defValue;
		}
	}

	public void putClass(Context context, String key, Class<?> cls) {
		// A null class removes the key, because putString turns null into remove.
		putString(context, key, cls != null ? cls.getName() : null);
	}

	public void remove(Context context, String key) {
		prefs(context).edit().remove(key).commit();
	}

	public void clear(Context context) {
		// This empties only this named file.
		prefs(context).edit().clear().commit();
	}
}
