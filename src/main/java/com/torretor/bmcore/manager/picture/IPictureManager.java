/*
 * Declares a manager that exposes image buckets and starts an asynchronous rescan for one bucket.
 */
package com.torretor.bmcore.manager.picture;

import com.torretor.bmcore.manager.IManager;

import java.util.List;

public interface IPictureManager extends IManager {

	ImageBucket getAllImageBucket();
	List<ImageBucket> getBucketList();

	/**
	 * 预加载 新内容
	 */
	void requestNewImageBucket(String bucketId);
	
}
