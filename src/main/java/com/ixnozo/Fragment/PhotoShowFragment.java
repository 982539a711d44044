/*
 * Loads one show's details the first time the page is both attached to a created activity and
 * visible to the user. It then fills the teacher code, date, description and picture from the JSON
 * reply and copies the four share fields into the host activity. initData is the gate:
 * onActivityCreated sets mActivityCreate and calls it, and the inherited mIsVisibleToUser must
 * also be true. Later calls only re-apply the share fields from the cached reply. setCodeAndId
 * must set id first, and retry sends the same request again after a failure.
 */
package com.ixnozo.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnozo.Activity.R;
import com.ixnozo.Activity.TeacherDetailsActivity;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photo page of TutorShowActivity, the photo counterpart of AudioShowFragment: loads
 * /http/showdetails?id= once it is visible, shows showBody.path as the picture with the teacher
 * code, date and description, and hands the share fields to the activity.
 */
public class PhotoShowFragment extends BaseFragment {

    private TextView textViewTeacherCode;
    private TextView textViewPublishedOn;
    private TextView textViewDescription;
    private ImageView imageViewPhoto;

    private int code;
    private String id;

    private boolean mActivityCreate;
    private boolean mIsInitData;
    /**
     * The raw JSON reply, kept so a later visit can restore the share fields without a new
     * request; null until the first success.
     */
    private String mDetails;

    @Override
    public View initView() {
        return mLayoutInflater.inflate(R.layout.showphoto, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivityCreate = true;
        initData();
    }

    @Override
    protected void initData() {
        super.initData();
        // Runs once, when the activity exists and the page is visible.
        if(!mActivityCreate || !mIsVisibleToUser) return;
        if (mIsInitData) { //只初始化一次; back on screen, the share is this page's again
            if (mDetails != null) setShareInfo(mDetails);
            return;
        }
        // Set before the request is sent, so a second visibility change while loading doesn't
        // start another one.
        mIsInitData = true;

        textViewTeacherCode = (TextView) mRootView.findViewById(R.id.teachercode);
        textViewPublishedOn = (TextView) mRootView.findViewById(R.id.publishedOn);
        textViewDescription = (TextView) mRootView.findViewById(R.id.description);
        imageViewPhoto = (ImageView) mRootView.findViewById(R.id.photo);

        getContent();
    }

    /**
     * This must be called before the data loads, because getContent puts id into the request URL.
     */
    public void setCodeAndId(int code, String id)
    {
        this.code = code;
        this.id = id;
    }

    @Override
    protected void retry() {
        getContent();
    }

    private void getContent() {
        // id is formatted straight into the query; an unset id gives "id=null".
        String url = String.format("%s/http/showdetails?id=%s", "https://www.tutorapp.example", id);
        url = super.appendCommonUrlPara(url);
        HttpUtil.sendPost(url, new HashMap<>()).execute(new DataCallBack<String>(getContext(), String.class) {
            @Override
            public void onSuccess(String body) {
                mDetails = body;
                showData(body);
                // The indicator is hidden only after showData, so it stays up until the content is
                // filled in.
                hideIndicator();
            }

            @Override
            public void onFailure(String error) {
                super.onFailure(error);
                // The base handling runs first, then the retry control is shown; using it leads to
                // retry and a new getContent.
                showErrorWithRetry();
            }
        });
    }

    private void showData(String res) {
        LinearLayout body = (LinearLayout) mRootView.findViewById(R.id.body);
        body.setVisibility(View.VISIBLE);

        try {
            JSONObject object = new JSONObject(res);
            // showBody must be a JSON object. A missing key throws JSONException, which is only
            // logged, leaving the body visible but partly filled.
            JSONObject showBody = (JSONObject) object.get("showBody");
            String path = showBody.getString("path");
            // An empty path skips the Picasso load, which refuses an empty path.
            if (!"".equals(path)) {
                Picasso.with(getActivity()).load(path).into(imageViewPhoto);
            }

            showBasicInfo(res);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void setShareInfo(String res)
    {
        try{
            JSONObject object = new JSONObject(res);
            // Each getString throws on a missing key, so the fields after the missing one keep
            // their previous values.
            mActivity.mShareTitle = object.getString("shareTitle");
            mActivity.mShareContent = object.getString("shareContent");
            mActivity.mShareLogoUrl =object.getString("shareLogoUrl");
            mActivity.mShareTargetUrl = object.getString("shareTargetUrl");
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
    }

    public void showBasicInfo(String res) {
        // setShareInfo parses on its own, with its own catch, so a missing share key doesn't stop
        // the texts below from being set.
        setShareInfo(res);
        try {
            JSONObject object = new JSONObject(res);
            JSONObject showBody = (JSONObject) object.get("showBody");
            // teacherCode is read from the top level, not from showBody.
            String teacherCode = object.getString("teacherCode");
            String description = showBody.getString("description");
            String publishedOn = showBody.getString("publishedOn");

            textViewTeacherCode.setText(teacherCode);
            textViewPublishedOn.setText(publishedOn);
            textViewDescription.setText(description);

            // The click is bound only after a successful parse; it captures teacherCode and opens
            // TeacherDetailsActivity with it.
            initClick(teacherCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void initClick(final String teacherCode)
    {
        LinearLayout layout = (LinearLayout) mRootView.findViewById(R.id.teachercodeline);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TeacherDetailsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("teacherCode", teacherCode);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }
}
