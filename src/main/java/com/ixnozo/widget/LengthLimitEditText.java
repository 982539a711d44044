/*
 * BaseExpandableEditText subclass that turns its search flag on once the input reaches five
 * characters and supplies a fixed search address.
 */
package com.ixnozo.widget;

import android.content.Context;
import android.util.AttributeSet;

public class LengthLimitEditText extends BaseExpandableEditText {
    @Override void inputChanged(String s) {
        // Recomputed from the whole string each call: "abcd" clears the flag, "abcde" sets it, and
        // deleting back to four characters clears it again.
        mIsShowSearch = s.length() >= 5;
    }
    public LengthLimitEditText(Context context, AttributeSet attrs,  int defStyle) {
        super(context, attrs, defStyle);
    }

    public LengthLimitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LengthLimitEditText(Context context) {
        super(context);
    }

    @Override protected boolean isShowSearch() {
        return mIsShowSearch;
    }

    @Override protected String getSearchUrl() {
        return "http://http.tutor-one.example/http/emailprovider";
    }
}
