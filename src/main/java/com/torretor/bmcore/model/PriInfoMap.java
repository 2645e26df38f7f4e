/*
 * Lazily created singleton exposing two public Integer-to-Integer maps that every caller of
 * getInstance shares and edits directly. getInstance is not synchronized.
 */
package com.torretor.bmcore.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 自定义单例类
 * 
 */
public class PriInfoMap {

	public Map<Integer, Integer> idMap = new HashMap<Integer, Integer>();
	public Map<Integer, Integer> cntMap = new HashMap<Integer, Integer>();

	private PriInfoMap() {
	}

	private static PriInfoMap mInstance;

	public static PriInfoMap getInstance() {
		if (mInstance == null)
			mInstance = new PriInfoMap();
		return mInstance;
	}
}
