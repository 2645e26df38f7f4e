/*
 * Keeps the registry of GIF emoticons and their decoded drawables, and schedules the emotion-map
 * HTTP request on a Handler. Beans passed to addGifBean go into a map keyed by origin and an
 * insertion-ordered list. Each origin is regex-escaped and appended to a pipe-joined alternation
 * that getEmotionKeysPattern returns. init must run before beans are added or looked up, because
 * it creates the map and list and uninit sets them back to null. Drawables are decoded lazily from
 * file paths and kept in a 50-entry LRU cache that uninit does not clear.
 */
package com.torretor.bmcore.manager.gif;

import android.os.Handler;
import android.support.v4.util.LruCache;

import com.torretor.bmcore.http.HttpHelper;
import com.torretor.bmcore.manager.BaseManager;
import com.torretor.bmcore.model.GifBean;
import com.torretor.bmcore.protocol.message.in.BMInMsg;
import com.torretor.common.util.log.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

public class GifManager extends BaseManager implements IGifManager{
	/**
	 * Thirty seconds in milliseconds, the wait used by delayedDownloadEmotionMap.
	 */
	private static final int GIF_REQUEST_DELAYED = 30 * 1000;
	private CacheLayer cacheLayer = new CacheLayer();
	/**
	 * Null until the first bean is saved, and set back to null by uninit, so the getter turns that
	 * case into an empty string.
	 */
	private String emotionKeys;
	private Runnable download = new Runnable() {
		@Override
		public void run() {
			HttpHelper.performGIFRequest();
		}
	};
	private Handler handler = new Handler();
	@Override
	public String getEmotionKeysPattern() {
		return emotionKeys == null ? "" : emotionKeys;
	}
	
	class CacheLayer{
		private HashMap<String, GifBean> gifBeanHashMap;
		private List<GifBean> gifBeans;
		private LruCache<String, GifDrawable> gifDrawableCache = new LruCache<String, GifDrawable>(50);
		
		public void init(){
			gifBeanHashMap = new HashMap<String, GifBean>();
			gifBeans = new ArrayList<GifBean>();
		}
		
		public void uninit(){
			emotionKeys = null;
			if(gifBeanHashMap != null){
				gifBeanHashMap.clear();
				gifBeanHashMap = null;
			}
			if(gifBeans != null){
				gifBeans.clear();
				gifBeans = null;
			}
		}
		
		public void saveGifBean(GifBean gifBean){
			// Only an unseen origin is added to the list, so re-adding an origin replaces the map
			// entry but leaves the earlier bean object in its old list position.
			if(gifBeanHashMap.containsKey(gifBean.getOrigin()) == false){
				gifBeans.add(gifBean);
			}
			gifBeanHashMap.put(gifBean.getOrigin(), gifBean);
			String origin = gifBean.getOrigin();
			// escape regex metacharacters so the key can be joined into a pattern
			String[] regex = {"\\", "$", "(", ")", "*", "+", ".", "[", "]", "?", "^", "{", "}", "|"};
			// The backslash is listed first so the backslashes added for later characters are not
			// escaped a second time; for example, an origin of [a] becomes \[a\].
			for(String s : regex){
				if (gifBean.getOrigin().contains(s)) {
					origin = origin.replace(s, "\\" + s);
				}
			}
			if(emotionKeys == null){
				emotionKeys = origin;
			}else{
				// The escaped origin is appended on every save, repeated origins included, giving
				// for example smile|\[a\] after two saves.
				emotionKeys += "|" + origin;
			}
		}
		
		public List<GifBean> getGifBeanList(){
			return gifBeans;
		}
		
		public GifBean getGifBean(String key){
			return gifBeanHashMap.get(key);
		}
		
		public GifDrawable getGifDrawable(String filePath){
			GifDrawable drawable = gifDrawableCache.get(filePath);
			// If decoding fails, nothing is cached and null is returned, so the next call for the
			// same path tries again.
			if(drawable == null){
				try {
					drawable = new GifDrawable(filePath);
					gifDrawableCache.put(filePath, drawable);
				} catch (IOException e) {
					LogUtils.e(TAG, "Faile to load Gif from " + filePath);
					e.printStackTrace();
				}
			}
			return drawable;
		}
	}
	@Override
	protected void init() {
		super.init();
		cacheLayer.init();
	}
	
	@Override
	protected void uninit() {
		super.uninit();
		cacheLayer.uninit();
	}
	
	@Override
	protected void onReceive(int msgID, BMInMsg inMsg) {
	}

	@Override
	public void removeGifRequest() {
		handler.removeCallbacks(download);
	}

	@Override
	public List<GifBean> getGifBeanList() {
		return cacheLayer.getGifBeanList();
	}

	@Override
	public void addGifBean(GifBean gifBean) {
		cacheLayer.saveGifBean(gifBean);
	}

	@Override
	public GifBean getGifBean(String key) {
		return cacheLayer.getGifBean(key);
	}

	@Override
	public GifDrawable getGifDrawable(String filePath) {
		return cacheLayer.getGifDrawable(filePath);
	}

	@Override
	public void delayedDownloadEmotionMap() {
		// Does not remove an earlier pending post, so calling this twice queues two runs.
		handler.postDelayed(download, GIF_REQUEST_DELAYED);
	}

	@Override
	public void downloadEmotionMap() {
		// Cancels any delayed run so the request happens once now rather than again later.
		handler.removeCallbacks(download);
		handler.post(download);
	}

	@Override
	public void downloadEmotionFile(GifBean bean) {
		// The flag is only set here and never cleared in this class, so a bean is not downloaded a
		// second time until something else resets it.
		if(bean.isDownloading() == false){
			HttpHelper.downloadGifFile(bean);
			bean.setIsDownloading(true);
		}
	}
}
