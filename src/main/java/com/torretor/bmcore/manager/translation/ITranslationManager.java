package com.torretor.bmcore.manager.translation;

import com.torretor.bmcore.manager.IManager;

public interface ITranslationManager extends IManager {

	/**
	 * 根据语言去下载翻译地图 <br>
	 * 如果开启翻译，Manager开始运行时请自行执行这一函数
	 * 
	 * @param language
	 *            当前系统语言
	 */
	void downloadTranslationSheet(String language, String userAgent);

	/**
	 * 将一段文字翻译成地图中的文字
	 * 
	 * @param en
	 *            需要翻译的文本
	 * @return 翻译后的文本，若无则返回原文本
	 */
	String translate(String en);
}
