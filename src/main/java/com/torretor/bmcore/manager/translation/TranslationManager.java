/*
 * Downloads a translation sheet as XML from the configured server and fills an in-memory map that
 * translate then consults. The HTTP success callback parses the response, and for each Record
 * element it stores the English attribute as the key and the Translation attribute as the value.
 * The map exists only between init and uninit, so the download and translate calls need init to
 * have run first. Until a download succeeds, and for any text not in the map, translate returns
 * its input unchanged.
 */
package com.torretor.bmcore.manager.translation;

import com.torretor.bmcore.manager.BaseManager;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.protocol.message.in.BMInMsg;
import com.torretor.common.http.AsyncHttpRequest;
import com.torretor.common.http.AsyncHttpRequestHandler;
import com.torretor.common.http.HttpManager;
import com.torretor.common.util.log.LogUtils;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TranslationManager extends BaseManager implements ITranslationManager {
	private static final String TAG = "TranslationManager";

	/**
	 * Holds the lookup map. The object is created together with the manager, but its map exists
	 * only from init until uninit.
	 */
	private CacheLayer cacheLayer = new CacheLayer();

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
	public void downloadTranslationSheet(String language, String userAgent) {
		IConfigManager configManager = ManagerProxy.getManager(IConfigManager.class);
		// The language is appended as the sLanguage query value without URL encoding.
		String translateDownloadUrl = "http://" + configManager.getBmServerName() + "/public/Translation.asp?sLanguage=" + language;

		LogUtils.d(TAG, "Load translation map from " + translateDownloadUrl);
		// sUserAgent is a static field on HttpManager, so the value also applies to later requests
		// made through it.
		HttpManager.sUserAgent = userAgent;
		HttpManager.get(translateDownloadUrl, new AsyncHttpRequestHandler() {
			@Override
			public void onSuccess(AsyncHttpRequest request) {
				byte[] data = request.getResponseData();
				try {
					XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					parser.setInput(bais, "Utf8");

					int eventType = parser.getEventType();
					String English = null, Translation = null;
					int amount = 0;
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_TAG:
							String tagName = parser.getName();
							// Only Record start tags are used, matched ignoring case. Every other
							// event just advances the parser.
							if (tagName.equalsIgnoreCase("Record")) {
								English = parser.getAttributeValue(null, "English");
								Translation = parser.getAttributeValue(null, "Translation");
								// getAttributeValue returns null for a missing attribute, and that
								// null is stored as is. A repeated English key keeps the last
								// Translation seen.
								cacheLayer.addTanslation(English, Translation);
								LogUtils.v(TAG, "Found translation item: " + English + "," + Translation);
								amount++;
							}
							break;
						}
						eventType = parser.next();
					}
					LogUtils.i(TAG, "Found " + amount + " translation item.");
				} catch (Exception e) {
					LogUtils.e(TAG, "Fail to process translation map with error: " + e);
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(AsyncHttpRequest request, Throwable e) {
				// On failure the map is left unchanged, so translate keeps returning whatever was
				// loaded before, or the input.
				LogUtils.e(TAG, "Fail to load translation map with error: " + e);
			}
		});
	}

	@Override
	public String translate(String en) {
		return cacheLayer.translate(en);
	}

	@Override
	protected void onReceive(int msgID, BMInMsg msg) {

	}

	class CacheLayer {
		private HashMap<String, String> translatioHashMap;

		public void init() {
			translatioHashMap = new HashMap<String, String>();
		}

		public void uninit() {
			if (translatioHashMap != null) {
				translatioHashMap.clear();
				translatioHashMap = null;
			}
		}

		public void addTanslation(String english, String translation) {
			// Requires the span between init and uninit, since the map is null outside it.
			translatioHashMap.put(english, translation);
		}

		/**
		 * 将一段文字翻译成地图中的文字
		 * 
		 * @param en
		 *            需要翻译的文本
		 * @return 翻译后的文本，若无则返回原文本
		 */
		public String translate(String en) {
			String translation = translatioHashMap.get(en);
			// A key stored with a null Translation also falls back to the input. For example, with
			// hello mapped to bonjour, hello gives bonjour and bye gives bye.
			if (translation != null) {
				return translation;
			} else {
				return en;
			}
		}
	}
}
