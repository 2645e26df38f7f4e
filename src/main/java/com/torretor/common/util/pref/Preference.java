/*
 * Wraps one private SharedPreferences file with typed put and get calls that fall back to fixed
 * defaults for missing keys. Each put normally writes at once. After setAutoCommit(false), puts
 * collect in one shared editor until commit() writes them together and restores per-call writing.
 * remove and removeAll always write immediately, outside any pending batch.
 */
package com.torretor.common.util.pref;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;

public class Preference {

	private SharedPreferences preferences = null;
	private SharedPreferences.Editor editor = null;
	private boolean autoCommit = true;

	public Preference(Context context, String name) {
		preferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public void setAutoCommit(boolean enable) {
		autoCommit = enable;

		if(!enable) {
			// Each call with false starts a fresh editor, so edits still pending in an earlier one
			// are dropped.
			editor = preferences.edit();
		}
	}

	public boolean commit() {
		autoCommit = true;

		// Returns false when no batch editor is open; autoCommit is turned back on either way.
		if(editor == null) {
			return false;
		}

		boolean ret = editor.commit();
		editor = null;

		return ret;
	}

	public void putStringValue(String key, String value) {
		if(autoCommit) {
			// Strings are written with apply, which is asynchronous; the other setters use the
			// synchronous commit.
			preferences.edit().putString(key, value).apply();
		} else {
			// autoCommit is false only after setAutoCommit(false), which always creates the
			// editor, so the editor is set here.
			editor.putString(key, value);
		}
	}

	public String getStringValue(String key) {
		return preferences.getString(key, "");
	}

	public void putBooleanValue(String key, boolean value) {
		if(autoCommit) {
			preferences.edit().putBoolean(key, value).commit();
		} else {
			editor.putBoolean(key, value);
		}
	}

	public boolean getBooleanValue(String key) {
		// A missing key reads as true here; getDefaultFalseBooleanValue gives false instead.
		return preferences.getBoolean(key, true);
	}

	public boolean getDefaultFalseBooleanValue(String key) {
		return preferences.getBoolean(key, false);
	}

	public void putIntValue(String key, int value) {
		if(autoCommit) {
			preferences.edit().putInt(key, value).commit();
		} else {
			editor.putInt(key, value);
		}
	}

	public int getIntValue(String key) {
		return preferences.getInt(key, 0);
	}

	public void putLongValue(String key, long value) {
		if(autoCommit) {
			preferences.edit().putLong(key, value).commit();
		} else {
			editor.putLong(key, value);
		}
	}

	public long getLongValue(String key) {
		return preferences.getLong(key, 0);
	}


	public void putFloatValue(String key, float value) {
		if(autoCommit) {
			preferences.edit().putFloat(key, value).commit();
		} else {
			editor.putFloat(key, value);
		}
	}

	public float getFloatValue(String key) {
		return preferences.getFloat(key, 0.0f);
	}

	public void remove(String key) {
		preferences.edit().remove(key).commit();
	}

	public Map<String, ?> getAll() {
		return preferences.getAll();
	}

	public void removeAll(){
		Map<String, ?> map = preferences.getAll();
		Iterator iterator = map.entrySet().iterator();
		while (iterator.hasNext()){
			Map.Entry entry  = (Map.Entry) iterator.next();
			// Each key gets its own edit and commit, so n keys cost n synchronous writes.
			preferences.edit().remove((String) entry.getKey()).commit();
		}
	}
}
