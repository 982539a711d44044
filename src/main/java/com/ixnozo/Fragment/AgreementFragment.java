/*
 * Shows the agreement screen: after the hosting activity is created, two text views are styled as
 * links from their string resources, and each opens WebWrapperActivity on the matching agreement
 * address from Helper. Both launches pass the same three extras, so the web screen gets the
 * address, a flag to open it in its inner browser and the same title text the link shows.
 */
package com.ixnozo.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixnozo.Activity.R;
import com.ixnozo.Activity.WebWrapperActivity;
import com.ixnozo.common.Helper;

import java.util.List;
import java.util.Map;

public class AgreementFragment extends BaseFragment {
    private List<Map<String, Object>> mData;

    private boolean mActivityCreate;
    private boolean mIsInitData;

    @Override
    public View initView() {
        return mLayoutInflater.inflate(R.layout.agreement, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivityCreate = true;
        // initData looks views up in mRootView, so it is called only once the activity exists; it
        // runs on each activity creation and rebinds both listeners.
        initData();
    }

    @Override
    protected void initData() {
        super.initData();

        TextView textView1 =  (TextView)mRootView.findViewById(R.id.serviceagreement);
        // setHtmlLink in the base class formats the label; the click listener, not the text,
        // decides what opens.
        super.setHtmlLink(textView1, getResources().getString(R.string.serviceagreement));
        textView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewServiceAgreement();
            }
        });

        TextView textView2 =  (TextView)mRootView.findViewById(R.id.privacyagreement);
        super.setHtmlLink(textView2, getResources().getString(R.string.privacyagreement));
        textView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPrivacyAgreement();
            }
        });
    }

    private void viewServiceAgreement() {
        Intent intent = new Intent();
        intent.setClass(mActivity, WebWrapperActivity.class);
        // The address is fetched from Helper on each click rather than stored, so it reflects the
        // value at launch time.
        intent.putExtra("mUrl",Helper.getServiceAgreement(mActivity));
        intent.putExtra("openInnerBrowser", true);
        intent.putExtra("title", getResources().getString(R.string.serviceagreement));
        startActivity(intent);
    }

    private void viewPrivacyAgreement() {
        Intent intent = new Intent();
        intent.setClass(mActivity, WebWrapperActivity.class);
        intent.putExtra("mUrl",Helper.getPrivacyAgreement(mActivity));
        intent.putExtra("openInnerBrowser", true);
        intent.putExtra("title", getResources().getString(R.string.privacyagreement));
        startActivity(intent);
    }
}
