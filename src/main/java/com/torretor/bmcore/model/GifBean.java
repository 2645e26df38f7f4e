/*
 * Holds one emoticon's id, its two names, its size and its local file path, plus a downloading
 * flag and a page number. The server and site names are read from the configuration manager when
 * each instance is created. setFilePath joins them with a relative path and passes the result to
 * FileUtils, and that result is what getFilePath returns.
 */
package com.torretor.bmcore.model;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.common.util.file.FileUtils;

/**
 * 表情对象，bean
 * 
 */
public class GifBean {
	private boolean isDownloading;
	/**
	 * Stays -1 until setPageNumber is called.
	 */
	private int pageNumber = -1;

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setIsDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
	
	private static final String GIF_FORMAT = "{%s}";
	/**
	 * Both names are read once, when each instance is created, so a later configuration change
	 * does not reach existing objects. Within this class only setFilePath uses them.
	 */
	private String server = ManagerProxy.getManager(IConfigManager.class).getBmServerName();
	private String site = ManagerProxy.getManager(IConfigManager.class).getBmSiteName();
	/** gif表情和道具表情唯一标识 */
	private int gifId;
	/** 表情名 */
	private String origin;
	/** 服务器返回的表情名 */
	private String replacement;
	private int width;
	private int height;
	private String filePath;

	public GifBean() {
	}

	/**
	 * Stores filePath exactly as passed. Unlike setFilePath, it adds no server/site prefix and
	 * does not call FileUtils.
	 */
	public GifBean(int gifId, String origin, String replacement, int width,
			int height, String filePath) {
		super();
		this.gifId = gifId;
		this.origin = origin;
		this.replacement = replacement;
		this.width = width;
		this.height = height;
		this.filePath = filePath;
	}

	public int getGifId() {
		return gifId;
	}

	public void setGifId(int gifId) {
		this.gifId = gifId;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getReplacement() {
		return replacement;
	}

	public void setReplacement(String replacement) {
		this.replacement = replacement;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		// For example, server "s1", site "x" and filePath "smile.gif" pass "s1_x/smile.gif" to
		// FileUtils.getGifFilePath. Whatever that returns is stored.
		this.filePath = FileUtils.getGifFilePath(server + "_" + site + "/" + filePath);
	}

	@Override
	public String toString() {
		// For example, origin "a" and replacement "b" give "{origin:a,replacement:b}". Other
		// fields are left out.
		return String.format("{origin:%s" + ",replacement:%s}", origin,
				replacement);
	}

}
