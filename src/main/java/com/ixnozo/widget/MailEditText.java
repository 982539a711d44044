/*
 * BaseExpandableEditText subclass whose search flag follows whether the typed text contains an at
 * sign, with a search address built by String.format.
 */
package com.ixnozo.widget;

import android.content.Context;
import android.util.AttributeSet;

public class MailEditText extends BaseExpandableEditText {

    @Override void inputChanged(String s) {
        // Example: "name" leaves the flag off, "name@" turns it on, and removing the at sign turns
        // it off again.
        mIsShowSearch= s.contains("@");
    }

    public MailEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MailEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MailEditText(Context context) {
        super(context);
    }

    @Override protected boolean isShowSearch() {
        return mIsShowSearch;
    }

    @Override protected String getSearchUrl() {
        return String.format("%s/http/emailprovider", "https://www.tutor-two.example");
    }
}
