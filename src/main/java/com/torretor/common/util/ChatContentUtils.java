/*
 * Turns chat text into a marked-up string from a TextConfig. Each style flag wraps the text in a
 * pair of tags, and each non-empty colour, font or background value is appended as a bar-delimited
 * suffix.
 */
package com.torretor.common.util;

import com.torretor.common.util.log.LogUtils;

public class ChatContentUtils {

	public static String getContentEncode(String content, TextConfig configInfo) {
		// 加粗逻辑
		if (configInfo.isBold()) {
			// Tags nest in the order applied: bold innermost, underline outermost, e.g. bold and
			// italic on "hi" give "!#I#!!#B#!hi!#/B#!!#/I#!".
			content = String.format("!#B#!%s!#/B#!", content);
		}

		// 斜体逻辑
		if (configInfo.isItalic()) {
			content = String.format("!#I#!%s!#/I#!", content);
		}

		// 下划线逻辑
		if (configInfo.isUnderline()) {
			content = String.format("!#U#!%s!#/U#!", content);
		}

		// 字体颜色
		if (!configInfo.getTxtColor().equals("")) {
			content += String.format("|C%s|", configInfo.getTxtColor());
		}
		// 字体样式
		if (!configInfo.getFonts().equals("")) {
			content += String.format("|F%s|", configInfo.getFonts());
		}
		// 背景颜色
		if (!configInfo.getBgColor().equals("")) {
			content += String.format("|B%s|", configInfo.getBgColor());
		}

		LogUtils.d("hjinz", "TextUtils.content = " + content);

		return content;
	}

}
