/*
 * A static holder of one Context, set by setup, which the other methods pass to PreferenceManager
 * or getSharedPreferences.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * TweetDatabase から渡されたコンテキストで、設定画面の既定の SharedPreferences を扱う
 */
public class DbSetup {
	private static Context context;

	public static void setup(Context ctx, Object owner) {
		// The application context is kept when there is one, so the static field does not pin the
		// given activity. setup must run before any other method, since they all read this field.
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	public static SharedPreferences getDefaultSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void setDefaultValues(int resId, boolean readAgain) {
		PreferenceManager.setDefaultValues(context, resId, readAgain);
	}

	public static SharedPreferences getSharedPreferences(String name, int mode) {
		return context.getSharedPreferences(name, mode);
	}
}
