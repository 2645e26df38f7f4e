/*
 * Holds one folder's images as a mutable list with an id and a display name. The cover and the
 * last-modified time both come from the list's first item, so they reflect the newest image only
 * when items are added newest first.
 */
package com.torretor.bmcore.manager.picture;

import java.util.ArrayList;
import java.util.List;

public class ImageBucket {

	private String bucketId;
	private String bucketName;
	private List<ImageItem> imageList;

	public ImageBucket(String bucketId, String bucketName) {
		this.bucketId = bucketId;
		this.bucketName = bucketName;
		this.imageList = new ArrayList<ImageItem>();
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getBucketId() {
		return bucketId;
	}

	public void setBucketId(String bucketId) {
		this.bucketId = bucketId;
	}

	public List<ImageItem> getImageList() {
		return imageList;
	}
	
	public boolean contains(ImageItem image){
		return getImageList().contains(image);
	}

	public void setImageList(List<ImageItem> imageList) {
		this.imageList = imageList;
	}

	public void addImageItem(ImageItem item) {
		imageList.add(item);
	}
	
	public void addImageToHead(ImageItem item) {
		imageList.add(0, item);
	}

	public int getImageCount() {
		return imageList.size();
	}

	public String getCoverUri() {
		// An empty bucket gives an empty path rather than null.
		return getImageCount() > 0 ? imageList.get(0).imagePath : "";
	}
	
	public long getLastModifiedTime(){
		// Zero means the bucket has no images.
		return getImageCount() > 0 ? imageList.get(0).time : 0;
	}
}
