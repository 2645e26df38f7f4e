package com.torretor.bmcore.model.download;

import com.torretor.bmcore.model.GifBean;
import com.torretor.common.event.EventID;
import com.torretor.common.event.IEventListener;

/**
 * 监听下载事件
 * 
 */
public interface IDownloadEvent extends IEventListener {
	/**
	 * 单个gif下载成功
	 */
	@EventID(id = 17)
	void onDownloadEmotionFile(GifBean bean);

	/**
	 * 下载完某一组表情
	 * @param pageNumber 表情所属组
	 */
	@EventID(id = 16)
	void onDownloadEmotionMap(int pageNumber);
}
