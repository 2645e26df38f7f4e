/*
 * Keeps a table of bad words and their replacements, filled from an XML list fetched over HTTP.
 * init creates the CacheLayer map and uninit drops it, so lookups only work between those calls,
 * as ManagerProxy drives them. downloadBadWordMap fills the map and builds a joined pattern
 * string, which getBadwords, getBadwordsPattern and getReplacement then read.
 */
package com.torretor.bmcore.manager.badword;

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
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class BadWordManager extends BaseManager implements IBadWordManager {
    private static final String TAG = "BadWordManager";
    /**
     * Null until a download finds at least one Badword node; it is set back to null when each new
     * parse starts.
     */
    private String badWordsPatten;

    private CacheLayer cacheLayer = new CacheLayer();

    @Override
    protected void init() {
        super.init();
        // Creates a new empty map, so words from an earlier load are gone after a reload.
        cacheLayer.init();
    }

    @Override
    protected void uninit() {
        super.uninit();
        cacheLayer.uninit();
    }

    /**
     * This manager gets its data over HTTP, not from socket responses, so it handles no message
     * ids.
     */
    @Override
    protected void onReceive(int id, BMInMsg resp) {
    }

    @Override
    public Set<String> getBadwords() {
        // A live view of the map's keys, so it changes as later downloads add entries.
        return cacheLayer.badWordHashMap.keySet();
    }

    @Override
    public String getBadwordsPattern() {
        return badWordsPatten;
    }

    @Override
    public String getReplacement(String word) {
        return cacheLayer.getReplacement(word);
    }


    class CacheLayer {
        private HashMap<String, String> badWordHashMap;

        public void init() {
            badWordHashMap = new HashMap<String, String>();
        }

        public void uninit() {
            if (null != badWordHashMap) {
                badWordHashMap.clear();
                badWordHashMap = null;
            }
        }

        public void addBadword(String badword, String replacement) {
            badWordHashMap.put(badword, replacement);
        }

        public String getReplacement(String input) {
            // A word with no entry, or one whose replacement is null, comes back unchanged: with
            // "foo" mapped to "***", "foo" gives "***" and "bar" gives "bar".
            if (null != badWordHashMap.get(input)) {
                return badWordHashMap.get(input);
            } else {
                return input;
            }
        }
    }

    @Override
    public void downloadBadWordMap() {

        // Server name and site name are read from the config manager each call, so that manager
        // must already be loaded.
        String url = "http://" + ManagerProxy.getManager(IConfigManager.class).getBmServerName() + "/public/badwords.asp?sSiteName=" + ManagerProxy.getManager(IConfigManager.class).getBmSiteName();
        LogUtils.i(TAG, "Load bad word from " + url);
        HttpManager.get(url, new AsyncHttpRequestHandler() {
            @Override
            public void onSuccess(AsyncHttpRequest request) {
                byte[] data = request.getResponseData();

                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new ByteArrayInputStream(data), "Utf8");

                    int eventType = parser.getEventType();
                    int count = 0;
                    // The map is not cleared here, so entries from earlier downloads stay in it,
                    // while the pattern is rebuilt from this response only.
                    badWordsPatten = null;

                    while (eventType != XmlPullParser.END_DOCUMENT) {

                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:

                                break;
                            case XmlPullParser.START_TAG:
                                // The element name is matched without regard to case, so "badword"
                                // and "BADWORD" both count.
                                if (parser.getName().equalsIgnoreCase("Badword")) {
                                    // Found a bad word node.
                                    String badWord = parser.getAttributeValue(null, "sBadword");
                                    String replacement = parser.getAttributeValue(null, "sReplacement");
                                    // Update cache layer
                                    cacheLayer.addBadword(badWord, replacement);

                                    if (null == badWordsPatten) {
                                        badWordsPatten = badWord;
                                    } else {
                                        // Joins words with "|", so words "a" then "b" give "a|b".
                                        badWordsPatten += ("|" + badWord);
                                    }
                                    ++count;
                                    LogUtils.v(TAG, "Found bad word: " + badWord + "," + replacement);
                                }
                                break;
                            case XmlPullParser.END_TAG:

                                break;
                        }
                        eventType = parser.next();
                    }
                    LogUtils.i(TAG, "Found " + count + " badword item.");

                } catch (Exception e) {
                    // A parse error stops the loop, leaving the words and the part of the pattern
                    // read before it in place.
                    LogUtils.e(TAG, "Fail to process badword map with error: " + e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(AsyncHttpRequest request, Throwable error) {
                LogUtils.e(TAG, "Fail to load badword map with error: " + error);
            }
        });
    }
}
