/*
 * Passes each vertical scroll offset of a ScrollView to one registered listener, after the base
 * class has handled the change and the offset has been printed.
 */
package com.ixnozo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
	 public interface onScrollChangedListener {
	     void onScrollChanged(int scrollY);
	 }
	 private onScrollChangedListener mListener;
	 public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		 super(context, attrs, defStyle);		
		 
	 }
	 public MyScrollView(Context context, AttributeSet attrs) {
		 super(context, attrs);		
		 
	 }
	 public MyScrollView(Context context) {
		 super(context);		
		 
	 }
	 
	 @Override
	 protected void onScrollChanged(int l, int t, int oldl, int oldt) {

		 super.onScrollChanged(l, t, oldl, oldt);
		 System.out.println("onScrollChanged:" + t);
		 if(mListener!=null)
	         mListener.onScrollChanged(t);
	 }
	 
	 /**
	  * Holds only one listener: a later call replaces the earlier one, and passing null stops the
	  * callbacks.
	  */
	 public void  addOnScrollChangedListener(onScrollChangedListener listener){//设置滑动接口
		 this.mListener = listener;
	 }

	

}
