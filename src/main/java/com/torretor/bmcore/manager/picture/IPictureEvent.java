package com.torretor.bmcore.manager.picture;

import com.torretor.common.event.EventID;
import com.torretor.common.event.IEventListener;

import java.util.List;

/**
 * Listener for picture scan results; the ids must match those PictureManager passes to
 * EventCenter.
 */
public interface IPictureEvent extends IEventListener {
	/**
	 * 返回指定的图片目录
	 * 
	 * @param bucketId 图片目录id
	 * @param imageBucket 图片目录
	 */
	@EventID(id = 12289)
	void onGetImageBucket(final String bucketId, final ImageBucket imageBucket);

	/**
	 * 返回所有图片目录列表
	 * 
	 * @param list 所有图片目录列表
	 */
	@EventID(id = 12290)
	void onGetBucketList(final List<ImageBucket> list);
}
