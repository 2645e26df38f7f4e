/*
 * Builds image buckets from the MediaStore. init fills them once on the caller's thread, and
 * requestNewImageBucket rebuilds them on an AsyncTask and then reports the requested bucket and
 * the whole list through EventCenter. Each build runs addDefaultBucketIfNeed,
 * buildImagesBucketList and setupImageBucketSummary in that order: it ensures the ALL_PHOTO
 * bucket, fills bucketMap from a cursor, then copies the map's buckets into bucketList.
 */
package com.torretor.bmcore.manager.picture;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.torretor.bmcore.R;
import com.torretor.bmcore.manager.BaseManager;
import com.torretor.bmcore.protocol.message.in.BMInMsg;
import com.torretor.common.event.EventCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans MediaStore images into buckets keyed by BUCKET_ID, plus an ALL_PHOTO bucket holding every
 * image. bucketMap and bucketList hold the same bucket objects; they are read and rebuilt only
 * under this manager's lock, since a rescan rebuilds them on a background thread.
 */
public class PictureManager extends BaseManager implements IPictureManager {
    private static final String TAG = "PictureManager";
    /**
     * Key of the bucket that gathers every image; it is kept first in bucketList.
     */
    private static final String ALL_PHOTO = "all_photo";

    private Context appContext;
    private HashMap<String, ImageBucket> bucketMap;
    private List<ImageBucket> bucketList;

    /**
     * Last task created, kept so that a task not yet executed can be reused instead of replaced.
     */
    private AsyncTask<String, Void, ImageBucket> scanTask;

    public PictureManager(Context context) {
        this.appContext = context;
        bucketMap = new HashMap<String, ImageBucket>();
        bucketList = new ArrayList<ImageBucket>();
    }

    @Override
    public void init() {
        super.init();
        // Fills the buckets synchronously on the caller's thread if they are empty.
        initDataIfNeed();
    }

    @Override
    protected void onReceive(int protoType, BMInMsg inMsg) {

    }

    @Override
    protected void uninit() {
        super.uninit();
        // Drops all buckets, so getAllImageBucket returns null until the next build.
        clearCache();
    }

    @Override
    public synchronized List<ImageBucket> getBucketList() {
        // Returns a copy so callers can iterate while a rescan rebuilds the list; the buckets
        // inside are shared, not copied.
        return new ArrayList<ImageBucket>(bucketList);
    }

    public synchronized int getBucketCount() {
        return bucketList.size();
    }

    public synchronized ImageBucket getImageBucket(String bucketId) {
        return bucketMap.get(bucketId);
    }

    public synchronized ImageBucket getImageBucket(int index) {
        return bucketList.get(index);
    }

    public ImageBucket getAllImageBucket() {
        return getImageBucket(ALL_PHOTO);
    }

    public synchronized List<ImageItem> getBucketImageList(String bucketId) {
        ImageBucket bucket = bucketMap.get(bucketId);
        List<ImageItem> list = bucket == null ? null : bucket.getImageList();
        // An unknown id or a null list gives a new empty list; otherwise the bucket's own list is
        // returned, so changes to it alter the bucket.
        return list == null ? new ArrayList<ImageItem>() : list;
    }

    /**
     * request list of images data
     * 
     * @param bucketId
     */
    public void requestNewImageBucket(String bucketId) {
        // An empty or null id means the ALL_PHOTO bucket.
        if (TextUtils.isEmpty(bucketId)) {
            bucketId = ALL_PHOTO;
        }
        // An AsyncTask runs only once, so a task that is running or finished is replaced; only a
        // task still pending is reused.
        if (scanTask == null || scanTask.getStatus() != AsyncTask.Status.PENDING) {
            scanTask = createAsyncTask();
        }
        scanTask.execute(bucketId);
    }

    private AsyncTask<String, Void, ImageBucket> createAsyncTask() {
        return new AsyncTask<String, Void, ImageBucket>() {

            @Override
            protected ImageBucket doInBackground(String... bucketIds) {
                // Holding the manager lock for the whole rebuild makes every synchronized getter
                // wait until the buckets are complete instead of seeing them half cleared.
                synchronized (PictureManager.this) {
                    clearCache();
                    setupImagesBucketList();
                    return getImageBucket(bucketIds[0]);
                }
            }

            @Override
            protected void onPostExecute(ImageBucket bucket) {
                // 12289: onGetImageBucket, 12290: onGetBucketList. A bucket id no longer found (its
                // folder has no images left) gives no bucket.
                if (bucket != null) {
                    EventCenter.notifyEvent(IPictureEvent.class, 12289,
                            bucket.getBucketId(), bucket);
                }
                // The list event is sent after every completed scan, even when no bucket was
                // found, as a fresh copy from getBucketList.
                EventCenter.notifyEvent(IPictureEvent.class, 12290,
                        getBucketList());
            }

        };
    }

    private synchronized void initDataIfNeed() {
        // If either collection is empty, no build has happened since the last clear; after one
        // build both hold at least ALL_PHOTO.
        if (bucketList.isEmpty() || bucketMap.isEmpty()) {
            setupImagesBucketList();
        }
    }

    private void buildImagesBucketList() {
        final String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED };
        ContentResolver contentResolver = appContext.getContentResolver();
        // Without a resolver the method returns early, leaving only the empty ALL_PHOTO bucket.
        if (contentResolver == null) {
            Log.w(TAG, "contentResolver is null that means application context is null!");
            return;
        }
        // get the cursor
        final Cursor cur = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " desc");
        if (cur == null) {
            return;
        }
        if (cur.moveToFirst()) {
            // get the columnIndex
            int photoIDIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int photoPathIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int photoNameIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int photoSizeIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
            int bucketDisplayNameIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int bucketIdIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
            int modifiedDateIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);

            do {
                String imageId = cur.getString(photoIDIndex);
                String imageName = cur.getString(photoNameIndex);
                String imagePath = cur.getString(photoPathIndex);
                int imageSize = cur.getInt(photoSizeIndex);
                String bucketName = cur.getString(bucketDisplayNameIndex);
                String bucketId = cur.getString(bucketIdIndex);
                long modifiedTime = cur.getLong(modifiedDateIndex);

                ImageBucket bucket = bucketMap.get(bucketId);
                // The first row seen for a bucket id supplies that bucket's display name.
                if (bucket == null) {
                    bucket = new ImageBucket(bucketId, bucketName);
                    bucketMap.put(bucketId, bucket);
                }
                ImageItem item = new ImageItem();
                item.imageId = imageId;
                item.imagePath = imagePath;
                item.time = modifiedTime;
                item.size = imageSize;
                item.name = imageName;
                bucket.addImageItem(item);
                // The same ImageItem object goes into its folder bucket and into ALL_PHOTO.
                // getAllImageBucket must not return null here, and addDefaultBucketIfNeed ensures
                // this by running first.
                getAllImageBucket().addImageItem(item);
            } while (cur.moveToNext());
        }
        cur.close();
    }

    private void setupImageBucketSummary() {
        for (Map.Entry<String, ImageBucket> entry : bucketMap.entrySet()) {
            ImageBucket bucket = entry.getValue();
            // Skips buckets already listed, so repeating the summary adds no duplicates;
            // ImageBucket does not override equals, so this compares identity.
            if (bucketList.contains(bucket)) {
                continue;
            }
            // HashMap order is unspecified, so folder order is arbitrary; inserting at index 0
            // keeps ALL_PHOTO first, e.g. iteration B, ALL_PHOTO, A gives ALL_PHOTO, B, A.
            if (bucket.getBucketId().equals(ALL_PHOTO)) {
                bucketList.add(0, bucket);
            } else {
                bucketList.add(bucket);
            }
        }
    }

    private synchronized void clearCache() {
        bucketList.clear();
        bucketMap.clear();
    }

    private void setupImagesBucketList() {
        addDefaultBucketIfNeed();
        buildImagesBucketList();
        setupImageBucketSummary();
    }

    private void addDefaultBucketIfNeed() {
        ImageBucket bucket = getAllImageBucket();
        if (bucket == null) {
            bucket = new ImageBucket(ALL_PHOTO, appContext.getString(R.string.all_photo));
            bucketMap.put(ALL_PHOTO, bucket);
        }
    }
}
