/*
 * Wraps one SharedPreferences file behind null-checked getters and setters. load must run first:
 * it opens the file in private mode and takes a single editor that every set, delete and deleteAll
 * call stages changes on. Those changes reach storage only when save (a blocking commit) or
 * saveAsync (apply) runs. Before load, reads return fixed defaults and writes do nothing.
 */
package com.renvolia.framework.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class Settings {
	 
    SharedPreferences settings;
	SharedPreferences.Editor editor;
	
	/**
	 * Both stay null until load, which is the state every null check below tests for.
	 */
	public Settings() {
		settings = null;
		editor = null;
	}
	
	/**
	 * Load this once when the settings will be used
	 * @param context
	 * @param file
	 */
	public void load(Context context, String file) {
		settings = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		// One editor is kept for the object's life, so edits from separate set calls pile up until
		// the next save.
		editor = settings.edit();
	}
	
	/**
	 * Blocks thread until complete
	 */
	public void save() {
		if (editor == null)
			return;
	    editor.commit();
	}
	
	/**
	 * Does not block thread, returns straight away
	 */
	public void saveAsync() {
		if (editor == null)
			return;
		editor.apply();
	}
    
	public String getString(String setting) {
		if (settings == null)
			return null;
		return settings.getString(setting, null);
	}
	
	public int getInt(String setting) {
		if (settings == null)
			return -1;
		// -1 doubles as the missing-key marker, so a stored -1 reads the same as an absent key;
		// contains tells the two apart.
		return settings.getInt(setting, -1);
	}

	public long getLong(String setting) {
		if (settings == null)
			return -1;
		return settings.getLong(setting, -1);
	}
	
	public boolean getBoolean(String setting) {
		if (settings == null)
			return false;
		return settings.getBoolean(setting, false);
	}
	
	public float getFloat(String setting) {
		if (settings == null)
			return 0F;
		return settings.getFloat(setting, 0F);
	}
	
	public boolean contains(final String setting) {
		if (settings == null)
			return false;
		return settings.contains(setting);
	}
    
	public void set(String setting, String value) {
		if (editor == null)
			return;
		editor.putString(setting, value);
	}
	
	public void set(String setting, int value) {
		if (editor == null)
			return;
		editor.putInt(setting, value);
	}

	public void set(String setting, long value) {
		if (editor == null)
			return;
		editor.putLong(setting, value);
	}
	
	public void set(String setting, boolean value) {
		if (editor == null)
			return;
		editor.putBoolean(setting, value);
	}
	
	public void set(String setting, float value) {
		if (editor == null)
			return;
		editor.putFloat(setting, value);
	}
	
	public void delete(String setting) {
		if (editor == null)
			return;
		editor.remove(setting);
	}
	
	public void deleteAll() {
		if (editor == null)
			return;
	    // Clearing is staged like any other edit and takes effect only on save.
	    editor.clear();
	}
	
	public Map<String, ?> getAll() {
		if (editor == null)
			return null;
	    // editor and settings are assigned together in load, so the editor check also guards
	    // settings. Staged edits show up here only after a save.
	    return settings.getAll();
	}
}
