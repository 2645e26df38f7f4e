/*
 * Public contract of the GIF emoticon manager: register beans and look them up by key, get the
 * escaped key pattern and drawables cached by file path, and start, delay or cancel the
 * emotion-map download.
 */
package com.torretor.bmcore.manager.gif;

import com.torretor.bmcore.manager.IManager;
import com.torretor.bmcore.model.GifBean;

import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

public interface IGifManager extends IManager {

	public void removeGifRequest();
	public List<GifBean> getGifBeanList();
	public void addGifBean(GifBean gifBean);
	public GifBean getGifBean(String key);
	public String getEmotionKeysPattern();
	public GifDrawable getGifDrawable(String filePath);
	public void downloadEmotionMap();
	public void delayedDownloadEmotionMap();
	public void downloadEmotionFile(GifBean bean);
}
