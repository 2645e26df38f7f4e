/*
 * Holds the text styling options that getContentEncode reads: three strings for text colour,
 * background colour and font, and three on/off flags for bold, italic and underline.
 */
package com.torretor.common.util;

public class TextConfig {
	private String txtColor;
	private String bgColor;
	private String fonts;

	private boolean isBold;
	private boolean isItalic;
	private boolean isUnderline;

	/**
	 * Strings start empty rather than null because the encoder treats empty as unset and calls
	 * equals on them, so null would throw.
	 */
	public TextConfig() {
		txtColor = "";
		bgColor = "";
		fonts = "";
		isBold = false;
		isItalic = false;
		isUnderline = false;
	}

	public void setTxtColor(String txtColor) {
		this.txtColor = txtColor;
	}
	
	public String getTxtColor() {
		return txtColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}
	
	public String getBgColor() {
		return bgColor;
	}

	public void setFonts(String fonts) {
		this.fonts = fonts;
	}
	
	public String getFonts() {
		return fonts;
	}

	public void setBold(boolean isBold) {
		this.isBold = isBold;
	}
	
	public boolean isBold() {
		return isBold;
	}

	public void setItalic(boolean isItalic) {
		this.isItalic = isItalic;
	}
	
	public boolean isItalic() {
		return isItalic;
	}

	public void setUnderline(boolean isUnderline) {
		this.isUnderline = isUnderline;
	}
	
	public boolean isUnderline() {
		return isUnderline;
	}
}
