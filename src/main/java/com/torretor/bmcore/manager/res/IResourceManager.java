/*
 * Declares access to string and color resources, the heap size, toasts and the default
 * SharedPreferences.
 */
package com.torretor.bmcore.manager.res;

import android.content.SharedPreferences;

import com.torretor.bmcore.manager.IManager;

public interface IResourceManager extends IManager {
	public int getHeapSize();
	
	public String getString(int id);

	public int getColor(int id);

	public void toast(String tip);

	public void toast(int id);
	
	public SharedPreferences getDefaultSharedPreferences();
}
