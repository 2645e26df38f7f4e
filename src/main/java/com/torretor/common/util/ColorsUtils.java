/*
 * Supplies a fixed 216-colour palette as "#RRGGBB" strings and converts such strings to opaque
 * ARGB integers. Anything not starting with "#" or shorter than seven characters becomes white.
 */
package com.torretor.common.util;

import java.util.ArrayList;

/**
 * 内建系统界面颜色提供者
 */
public class ColorsUtils {
	private static final int COLORS_CHANGE = 6;

	/**  
	 * 获取216个颜色数据，带“#”开头  
	 * @return ArrayList<String> 颜色数组  
	 */
	public static ArrayList<String> getProvidedColors() {

		ArrayList<String> ret_colors = new ArrayList<String>();

		int[] colors = { 0, 0x33, 0x66, 0x99, 0xcc, 0xff };

		for (int r = 0; r < COLORS_CHANGE; r++) {
			int red = colors[r];
			for (int g = 0; g < COLORS_CHANGE; g++) {
				int green = colors[g];
				for (int b = 0; b < COLORS_CHANGE; b++) {
					int blue = colors[b];

					// Packs the three channels into one 24-bit value; toHexString drops leading
					// zeros, so red 0, green 0x33, blue 0 gives "3300", padded back to "003300".
					String temp = Integer.toHexString((red << 16) + (green << 8) + blue).toUpperCase();
					while (temp.length() < 6) {
						StringBuffer sb = new StringBuffer(temp);
						sb.insert(0, "0");
						temp = sb.toString();
					}
					temp = "#" + temp;
					ret_colors.add(temp);
				}
			}
		}

		return ret_colors;
	}

	public static int getColor(String colorStr) {
		if (colorStr.startsWith("#") && colorStr.length() >= 7) {
			// Only the six digits after "#" are read and alpha is forced to FF; a non-hex digit
			// throws NumberFormatException.
			return 0xFF000000 + Integer.parseInt(colorStr.substring(1, 7), 16);
		} else
			return 0xFFFFFFFF;
	}
}
