/*
 * Stand-in for com.shizhefei.view.indicator.transition.OnTransitionTextListener
 * (shizhefei/ViewPagerIndicator, not served): gives the selected tab's text its colour and size
 * (sizes in sp) and the other tabs theirs.
 */
package com.shizhefei.view.indicator.transition;

import android.view.View;
import android.widget.TextView;

public class OnTransitionTextListener {

	private boolean colorSet;
	private int selectColor;
	private int unSelectColor;
	private boolean sizeSet;
	private float selectSize;
	private float unSelectSize;

	public OnTransitionTextListener() {
	}

	public final OnTransitionTextListener setColor(int selectColor, int unSelectColor) {
		this.colorSet = true;
		this.selectColor = selectColor;
		this.unSelectColor = unSelectColor;
		return this;
	}

	public final OnTransitionTextListener setSize(float selectSize, float unSelectSize) {
		this.sizeSet = true;
		this.selectSize = selectSize;
		this.unSelectSize = unSelectSize;
		return this;
	}

	/** @param selectPercent 1 for the selected tab, 0 for the others */
	public void onTransition(View view, int position, float selectPercent) {
		// Non-TextView tab views are skipped here, whereas the library's listener casts each tab
		// view to TextView and so throws for them.
		if (!(view instanceof TextView)) {
			return;
		}
		TextView textView = (TextView) view;
		if (colorSet) {
			textView.setTextColor(blend(unSelectColor, selectColor, selectPercent));
		}
		if (sizeSet) {
			textView.setTextSize(unSelectSize + (selectSize - unSelectSize) * selectPercent);
		}
	}

	private static int blend(int from, int to, float percent) {
		int a = Math.round(((from >>> 24) & 0xff) + ((((to >>> 24) & 0xff) - ((from >>> 24) & 0xff)) * percent));
		int r = Math.round(((from >> 16) & 0xff) + ((((to >> 16) & 0xff) - ((from >> 16) & 0xff)) * percent));
		int g = Math.round(((from >> 8) & 0xff) + ((((to >> 8) & 0xff) - ((from >> 8) & 0xff)) * percent));
		int b = Math.round((from & 0xff) + (((to & 0xff) - (from & 0xff)) * percent));
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
}
