/*
 * Loads the emotion image list from a configured XML map URL and downloads the image files it
 * names. performGIFRequest starts the map request, and its handler turns each Image element into a
 * GifBean, gives it to the gif manager, then sends a download event carrying the current download
 * count. downloadGifFile fetches one bean's file from a config-built URL into the bean's file path
 * and sends an event with that bean. The static counters link the two parts: the parse records how
 * many items were found, and each finished download adds one to the count.
 */
package com.torretor.bmcore.http;

import android.text.TextUtils;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.gif.IGifManager;
import com.torretor.bmcore.model.GifBean;
import com.torretor.bmcore.model.download.IDownloadEvent;
import com.torretor.common.event.EventCenter;
import com.torretor.common.http.AsyncHttpRequest;
import com.torretor.common.http.AsyncHttpRequestHandler;
import com.torretor.common.http.HttpManager;
import com.torretor.common.util.log.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpHelper {
    private static final String TAG = "HttpHelper";

    /**
     * Number of items accepted by the last parse that completed; it keeps its old value if parsing
     * throws.
     */
    private static int GIF_NUM = 0;
    /**
     * Successful downloads across every map load; nothing in this class resets it.
     */
    private static int COUNT = 0;

    /**
     * Does nothing when no map URL is configured; otherwise the request runs asynchronously and
     * its result arrives in the handler below.
     */
    public static void performGIFRequest(){
        String map_url = ManagerProxy.getManager(IConfigManager.class).getChatConfig().getEmotionMapUrl();
        if (TextUtils.isEmpty(map_url)) {
            return;
        }

        LogUtils.i(TAG, "Load emotion items from " + map_url);

        HttpManager.startUrlRequest(map_url, createGifHandler());
    }

    private static AsyncHttpRequestHandler createGifHandler(){
        return new AsyncHttpRequestHandler() {
            @Override
            public void onSuccess(AsyncHttpRequest request) {
                final byte[] responseData = request.getResponseData();
                try{
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    ByteArrayInputStream in = new ByteArrayInputStream(responseData);
                    int eventType = parser.getEventType();
                    parser.setInput(in, "utf8");
                    int gif_num = 0;
                    GifBean gifBean = null;
                    // A bean is created at an Image start tag and committed at the matching end
                    // tag, so only Image elements that close add an item.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.END_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                if (parser.getName().equalsIgnoreCase("Image")) {
                                    gifBean = new GifBean();
                                    String sId = parser.getAttributeValue(null, "iID");
                                    // A missing or non-numeric iID, Width or Height makes parseInt
                                    // throw, which ends the whole parse in the catch below; items
                                    // added before that point are kept and GIF_NUM is not updated.
                                    gifBean.setGifId(Integer.parseInt(sId));
                                    String origin = parser.getAttributeValue(null, "Origin");
                                    gifBean.setOrigin(origin);
                                    String replacement = parser.getAttributeValue(null, "Replacement");
                                    gifBean.setReplacement(replacement);
                                    String width = parser.getAttributeValue(null, "Width");
                                    gifBean.setWidth(Integer.parseInt(width));
                                    String height = parser.getAttributeValue(null, "Height");
                                    gifBean.setHeight(Integer.parseInt(height));

                                    // The Replacement value is also used as the local file path,
                                    // accepted only when it is relative and has no .. segment.
                                    String filePath = parser.getAttributeValue(null, "Replacement");
                                    if (!isRelativeContainedPath(filePath)) {
                                        LogUtils.w(TAG, "Skip emotion item with invalid file path: " + filePath);
                                        gifBean = null;
                                        // This break leaves only the switch; with the bean null,
                                        // the matching end tag adds nothing and gif_num skips the
                                        // item.
                                        break;
                                    }
                                    gifBean.setFilePath(filePath);
                                    gif_num++;
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                if (parser.getName().equalsIgnoreCase("Image")) {
                                    if (gifBean != null) {
                                        ManagerProxy.getManager(IGifManager.class).addGifBean(gifBean);
                                        gifBean = null;
                                    }
                                }
                                break;
                        }
                        eventType = parser.next();
                    }
                    LogUtils.i(TAG, "Found " + gif_num + " emotion item.");
                    GIF_NUM = gif_num;
                } catch (Exception e) {
                    LogUtils.w(TAG, "e = " + e);
                }
                // Sent whether or not parsing succeeded, carrying the download count as it stands
                // now.
                EventCenter.notifyEvent(IDownloadEvent.class, 16, COUNT);
            }

            @Override
            public void onFailure(AsyncHttpRequest request, Throwable e) {
                LogUtils.e(TAG, "Fail to load emotion mapping.");
            }
        };
    }

    /**
     * Builds the download URL from the bean's Replacement name and saves the response to the
     * bean's file path. Both outcomes clear the bean's downloading flag, but only success adds to
     * COUNT and sends event 17 with the bean.
     */
    public static void downloadGifFile(final GifBean gifBean) {
        String downloadUrl = ManagerProxy.getManager(IConfigManager.class).getChatConfig().getEmotionUrl(gifBean.getReplacement());
        HttpManager.get(downloadUrl, gifBean.getFilePath(), new AsyncHttpRequestHandler() {
            @Override
            public void onSuccess(AsyncHttpRequest request) {
                gifBean.setIsDownloading(false);
                request.getResponseData();
                LogUtils.d(TAG, "download FilePath = " + request.getFilePath());
                COUNT++;
                if (COUNT == GIF_NUM) {
                    LogUtils.d(TAG, "GIF_NUM = " + COUNT);
                }
                EventCenter.notifyEvent(IDownloadEvent.class, 17, gifBean);
            }

            @Override
            public void onFailure(AsyncHttpRequest request, Throwable e) {
                gifBean.setIsDownloading(false);
                LogUtils.d(TAG, "request = " + request + "; e = " + e);
            }
        });
    }

    /**
     * Accepts a non-empty path that is not absolute, does not start with either slash kind and has
     * no segment equal to two dots, with both slash kinds treated as separators. Example:
     * smile/a.gif passes, while a\..\b.gif splits into a, .., b.gif and is rejected.
     */
    private static boolean isRelativeContainedPath(String path) {
        if (TextUtils.isEmpty(path) || new File(path).isAbsolute()
                || path.startsWith("/") || path.startsWith("\\")) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false for a missing file or when building or checking the File throws, for example
     * on a null path.
     */
    private static boolean fileIsExists(String filePath){
        try{
            File f = new File(filePath);
            if(!f.exists()){
                return false;
            }
        }catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same success steps as the handler in downloadGifFile but has no bean, so no
     * downloading flag is cleared and event 17 carries no payload.
     */
    private static AsyncHttpRequestHandler createDownloadGifHandler(){
        return new AsyncHttpRequestHandler() {
            @Override
            public void onSuccess(AsyncHttpRequest request) {
                request.getResponseData();
                LogUtils.d(TAG, "download FilePath = " + request.getFilePath());
                COUNT++;
                if(COUNT == GIF_NUM){
                    LogUtils.d(TAG, "GIF_NUM = " + COUNT);
                }
                EventCenter.notifyEvent(IDownloadEvent.class, 17);
            }

            @Override
            public void onFailure(AsyncHttpRequest request, Throwable e) {
                LogUtils.d(TAG, "request = " + request + "; e = " + e);
            }
        };
    }

}
