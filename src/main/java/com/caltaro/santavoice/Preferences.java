/*
 * Lazily creates one process-wide wrapper over a private SharedPreferences file, with get/put
 * pairs for strings and booleans. getInstance keeps the Context from the first call only, and
 * later contexts are ignored. Each put commits synchronously, so the value is stored before the
 * call returns. Each get returns the given default when the key is absent.
 */
package com.caltaro.santavoice;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
	// Shared Preferences
	private SharedPreferences prefs;

	private static Preferences instance;

	private Preferences(Context context) {		
		prefs = context.getSharedPreferences("SHARED_SantaClausVoiceEffect",
				Context.MODE_PRIVATE);
	}

	public static Preferences getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new Preferences(context);
		}
		return instance;
	}
	
	// putString value
	public void putString(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	// get string value
	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}
	
	// putBoolean value
	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	// get boolean value
	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}
}
