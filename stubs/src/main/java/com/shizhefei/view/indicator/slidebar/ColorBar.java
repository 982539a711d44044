/*
 * Stand-in for com.shizhefei.view.indicator.slidebar.ColorBar (shizhefei/ViewPagerIndicator,
 * not served): a plain colour bar drawn under the selected tab.
 */
package com.shizhefei.view.indicator.slidebar;

import android.content.Context;

public class ColorBar {

	private final int color;
	private final int height;

	/** @param height bar height in pixels */
	public ColorBar(Context context, int color, int height) {
		this.color = color;
		this.height = height;
	}

	public int getColor() {
		return color;
	}

	public int getHeight(int tabHeight) {
		return height;
	}
}
