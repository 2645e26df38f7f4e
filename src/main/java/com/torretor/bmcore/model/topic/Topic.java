/*
 * Holds five topic permission flags, each false unless given to the full constructor or changed by
 * its setter; no code in this class reads or writes the string marker constants.
 */
package com.torretor.bmcore.model.topic;

public class Topic {

    /**禁止修改主题权限*/
	public static final String NO_PUT = "|NPUT|";
	
    /**禁止私聊权限*/
	public static final String NO_PRI = "|NPT|";
	
    /**禁止公聊视频权限*/
	public static final String NO_PV =  "|NPV|";
	
    /**禁止VPM权限*/
	public static final String NO_VPM =  "|NVPM|";
	
    /**自动开放麦克风权限*/
	public static final String AUTO_MIC =  "|AF9|";
	
	
	/**禁止修改主题标志*/
	private boolean isNoPut = false;
	
	/**禁止私聊标志*/
	private boolean isNoPri = false;
	
	/**禁止VPM标志*/
	private boolean isVpm = false;
	
	/**禁止公聊视频*/
	private boolean isPubVideo = false;
	
	/**自动开放麦克风权限*/
	private boolean isAutoMic = false;


    /**
     * Leaves every flag false, the same as passing false five times to the other constructor.
     */
    public Topic(){

    }

    /**
     * Arguments follow field order, with the VPM flag before the public-video flag, the reverse of
     * the marker constants' order; swapping them silently sets the wrong permission.
     */
    public Topic(boolean isNoPut, boolean isNoPri, boolean isVpm, boolean isPubVideo, boolean isAutoMic) {
        this.isNoPut = isNoPut;
        this.isNoPri = isNoPri;
        this.isVpm = isVpm;
        this.isPubVideo = isPubVideo;
        this.isAutoMic = isAutoMic;
    }

	public boolean isNoPut() {
		return isNoPut;
	}

	public void setNoPut(boolean isNoPut) {
		this.isNoPut = isNoPut;
	}

    public boolean isNoPri() {
        return isNoPri;
    }

    public void setNoPri(boolean isNoPri) {
        this.isNoPri = isNoPri;
    }

	public boolean isVpm() {
		return isVpm;
	}

    public void setPubVideo(boolean isPubVideo) {
        this.isPubVideo = isPubVideo;
    }

    public boolean isPubVideo() {
        return isPubVideo;
    }

    public void setVpm(boolean vpm) {
        isVpm = vpm;
    }

	public boolean isAutoMic() {
		return isAutoMic;
	}

    public void setAutoMic(boolean autoMic) {
        isAutoMic = autoMic;
    }
}
