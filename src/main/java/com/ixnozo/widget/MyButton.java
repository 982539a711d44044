/*
 * AppCompatButton that shows its text as written instead of in capitals; only the layout-inflation
 * constructors exist.
 */
package com.ixnozo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class MyButton extends AppCompatButton {

  public MyButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Set after super so it overrides any all-caps value coming from the theme or attributes.
    setSupportAllCaps(false);
  }

  public MyButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setSupportAllCaps(false);
  }

}
