/*
 * Loads one teacher's profile from the server and fills the detail screen with it, waiting until
 * the activity exists and the fragment is visible, and then loading only once. getContent posts a
 * request for the teacherId argument; a success with resultId "0" goes to showData, and a network
 * failure falls back to a cached response stored under that teacher id, or else to a retry prompt
 * that calls getContent again. showData maps the parsed fields onto TextViews found through the
 * host activity, builds tag chips, sets up the map and photo, and passes share text, contact
 * details and favourite status to the host. The host must be a TeacherDetailsActivity, since the
 * code casts to it.
 */
package com.ixnozo.Fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.ixnozo.Activity.FragmentActivityBase;
import com.ixnozo.Activity.PhotoActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.TeacherDetailsActivity;
import com.ixnozo.Activity.WebWrapperActivity;
import com.ixnozo.Adapter.TeacherDetailsAdapter;
import com.ixnozo.Adapter.ToolbarBean;
import com.ixnozo.common.Helper;
import com.ixnozo.db.DbHelper;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.ixnozo.ui.MyScrollView;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherDetailsMainFragment extends BaseFragment {

    /**
     * Set once onActivityCreated runs; initData checks it so it never touches the activity before
     * it exists.
     */
    private boolean mActivityCreate;

    /**
     * Makes initData add the scroll listener and send the request only once per fragment instance.
     */
    private boolean mIsInitData;

    private String mShareTitle = "";

    private String mShareContent = "";

    private String mShareLogoUrl = "";

    private String mShareTargetUrl = "";

    /**
     * Filled by showData and handed to the host activity through setData.
     */
    private String servicePhone;
    private String serviceMobile;

    /**
     * True only when the response's favoriteExists is "1".
     */
    boolean mFavoriteExists = false;


    /**
     * Scroll view holding the whole profile; the host activity is registered as its scroll
     * listener, and it is made visible when a live or cached response arrives.
     */
    public MyScrollView msvDetail;

    @Override
    public View initView() {
        // Inflated without a parent; msv_detail is kept here for initData.
        View view = mLayoutInflater.inflate(R.layout.teacherdetailsmain, null);
        msvDetail = view.findViewById(R.id.msv_detail);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivityCreate = true;

        // Either this call or a later initData call does the load, depending on mIsVisibleToUser
        // at that moment.
        initData();

    }

    @Override
    protected void initData() {
        super.initData();

        // Both must hold: a fragment that is created but not yet visible returns here, and a later
        // initData call made while visible goes on.
        if (!mActivityCreate || !mIsVisibleToUser) {
            return;
        }
        if (mIsInitData == true) {
            return;
        }
        // Set before the request is sent, so a second call while the request is still pending also
        // returns early; a failed load is repeated through retry, not through initData.
        mIsInitData = true;

        // Throws ClassCastException unless the host is a TeacherDetailsActivity.
        msvDetail.addOnScrollChangedListener((TeacherDetailsActivity) getActivity());

        getContent();
    }

    @Override
    protected void retry() {
        // Sends the request again with the same arguments, bypassing the once-only guard in
        // initData.
        getContent();
    }

    private void getContent() {
        // Without arguments no request is sent and neither callback runs.
        Bundle bundle = getArguments();
        if (bundle != null) {
            final String teacherId = bundle.getString("teacherId");
            // teacherId goes into the teacherCode query value as is; a null teacherId is formatted
            // as the text "null".
            String getContent = String.format("%s/http/teacherdetails?teacherCode=%s", "https://www.tutoring.example", teacherId);
            getContent = super.appendCommonUrlPara(getContent);
            HashMap<String, Object> map = new HashMap<>();
            map.put("GetAllMediumType", 1);
            map.put("command", 1);
            // The body carries GetAllMediumType and command, both 1; the response arrives as a raw
            // string and is parsed in the callbacks.
            HttpUtil.sendPost(getContent, map).execute(new DataCallBack<String>(getContext(), String.class) {

                @Override
                public void onSuccess(String jsonString) {
                    //如果网络请求成功，则显示
                    mRootView.findViewById(R.id.msv_detail).setVisibility(View.VISIBLE);
                    hideIndicator();
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // Only resultId "0" means success. Any other value shows resultDesc as a
                        // tip. A missing key throws, which is caught and offers a retry.
                        if ("0".equals(jsonObject.getString("resultId"))) {
                            showData(jsonString);
                        } else {
                            String resultDesc = jsonObject.getString("resultDesc");
                            showTip(resultDesc);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Hides the content again and returns to the loading state with a retry
                        // prompt, since a body that does not parse cannot be shown.
                        mRootView.findViewById(R.id.msv_detail).setVisibility(View.GONE);
                        showLoding();
                        showErrorWithRetry();
                    }
                }

                @Override
                public void onFailure(String error) {
                    super.onFailure(error);
                    //如果网络请求失败了，则先尝试加载缓存，没有缓存时显示重试
                    String jsonString = DbHelper.getCache(getActivity(), teacherId);
                    if (jsonString != null) {
                        //如果缓存不为空，则先加载缓存
                        mRootView.findViewById(R.id.msv_detail).setVisibility(View.VISIBLE);
                        hideIndicator();
                        // The cached string goes through the same showData as a live response, so
                        // it must have the same shape.
                        showData(jsonString);
                    } else {
                        showErrorWithRetry();
                    }
                }
            });

        }
    }

    /**
     * Looks up the TextView in the host activity rather than in mRootView, and does nothing once
     * getActivity returns null after detaching.
     */
    protected void Show(int id, String text) {
        if (getActivity() == null) {
            return;
        }
        TextView tv = (TextView) getActivity().findViewById(id);
        tv.setText(text);
    }


    private void initControls(final String teacherCode) {

        TextView tvViewContactInfo = (TextView) getActivity()
                .findViewById(R.id.viewcontactinfo);
        tvViewContactInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // teacherCode is captured when the listener is bound, so a later showData call
                // binds it again with the new code.
                viewContactInfo(teacherCode);
            }
        });
    }

    private void viewContactInfo(String teacherId) {
        Intent it = new Intent(getActivity(), WebWrapperActivity.class);
        // The URL is built by Helper and opened inside WebWrapperActivity under the "mUrl" extra.
        String mUrl = Helper.getViewTeacherContactInfoUrl(getActivity(), teacherId);

        it.putExtra("mUrl", mUrl);

        startActivity(it);
    }

    protected void initViewMap(final String bLatLon, final String fastBlockName, final String contact) {

        LinearLayout linearlayoutmap = (LinearLayout) getActivity()
                .findViewById(R.id.mapline);
        linearlayoutmap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only bLatLon is passed to openMap; the whole mapline row is the tap target.
                openMap(mActivity, bLatLon);
            }
        });
    }

    /**
     * Returns a Drawable read from an http or https URL, or from a local file path for any other
     * string; any exception yields null.
     */
    protected Drawable GetPhoto(String strPhoto) {

        try {
            Drawable dr = null;
            if (URLUtil.isHttpUrl(strPhoto) || URLUtil.isHttpsUrl(strPhoto)) {
                InputStream inputStream = null;
                URL url = new URL(strPhoto);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                // Blocking network I/O: on Android's main thread this throws
                // NetworkOnMainThreadException, which the outer catch turns into null, so callers
                // need a background thread.
                try {
                    connection.setDoInput(true);
                    connection.connect();
                    inputStream = connection.getInputStream();

                    dr = Drawable.createFromStream(inputStream, "src");
                } finally {
                    // The nested finally makes disconnect run even if closing the stream throws.
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } finally {
                        connection.disconnect();
                    }
                }
            } else {
                // Strings that are not http or https URLs are treated as file paths;
                // createFromPath returns null when no bitmap can be decoded.
                dr = Drawable.createFromPath(strPhoto);
            }

            return dr;

        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * A null string does nothing. All steps share one try, so the first exception stops there:
     * views already set keep their new text and every later step is skipped.
     */
    public void showData(String jsonString) {

        if (jsonString != null) {

            Gson gson = new Gson();
            try {
                // Gson maps JSON keys onto TeacherDetailsAdapter fields; a malformed body throws
                // into the catch at the end.
                TeacherDetailsAdapter u = gson.fromJson(jsonString, TeacherDetailsAdapter.class);
                String shareTitle = Helper.checkStringNull(u.shareTitle);
                // Share values are written to mActivity's fields of the same names.
                mActivity.mShareTitle = shareTitle;

                String shareContent = Helper.checkStringNull(u.shareContent);
                mActivity.mShareContent = shareContent;

                String shareLogoUrl = Helper.checkStringNull(u.shareLogoUrl);
                mActivity.mShareLogoUrl = shareLogoUrl;

                String shareTargetUrl = Helper.checkStringNull(u.shareTargetUrl);
                mActivity.mShareTargetUrl = shareTargetUrl;

                servicePhone = u.servicePhone;
                servicePhone = Helper.checkStringNull(servicePhone);

                serviceMobile = u.serviceMobile;
                serviceMobile = Helper.checkStringNull(serviceMobile);

                String teacherCode = u.teacherCode;
                teacherCode = Helper.checkStringNull(teacherCode);
                Show(R.id.teachercode, teacherCode);

                String successCount = u.successCount;
                successCount = Helper.checkStringNull(successCount);
                Show(R.id.successcount, successCount);

                String positionName = u.positionName;
                positionName = Helper.checkStringNull(positionName);
                Show(R.id.positionname, positionName);

                String contact = u.contact;
                contact = Helper.checkStringNull(contact);
                Show(R.id.publictitle, contact);

                String fastBlockName = u.fastBlockName;
                fastBlockName = Helper.checkStringNull(fastBlockName);
                Show(R.id.fastBlockName, fastBlockName);

                String subjectName = u.subjectName;
                subjectName = Helper.checkStringNull(subjectName);
                Show(R.id.subjectName, subjectName);

                String salary = u.salary;
                salary = Helper.checkStringNull(salary);
                Show(R.id.salary, salary);

                String SelfEvaluation = u.SelfEvaluation;
                SelfEvaluation = Helper.checkStringNull(SelfEvaluation);
                Show(R.id.selfevaluation, SelfEvaluation);

                String teachingAge = u.teachingAge;
                teachingAge = Helper.checkStringNull(teachingAge);
                Show(R.id.teachingAge, teachingAge);

                String teachingStyle = u.teachingStyle;
                teachingStyle = Helper.checkStringNull(teachingStyle);
                Show(R.id.teachingStyle, teachingStyle);

                String teachingLanguages = u.teachingLanguages;
                teachingLanguages = Helper.checkStringNull(teachingLanguages);
                Show(R.id.teachingLanguages, teachingLanguages);

                // The response's serviceMode fills the teachingMethods view.
                String teachingMethods = u.serviceMode;
                teachingMethods = Helper.checkStringNull(teachingMethods);
                Show(R.id.teachingMethods, teachingMethods);

                String tagNames = u.tagNames;
                tagNames = Helper.checkStringNull(tagNames);
                Show(R.id.tagNames, tagNames);

                String sex = u.sex;
                sex = Helper.checkStringNull(sex);
                Show(R.id.sex, sex);

                String lastLoginDate = u.lastLoginDate;
                lastLoginDate = Helper.checkStringNull(lastLoginDate);
                Show(R.id.lastlogindate, lastLoginDate);

                String viewedCount = u.viewedCount;
                viewedCount = Helper.checkStringNull(viewedCount);
                Show(R.id.viewedCount, viewedCount);

                String birthYear = u.birthYear;
                birthYear = Helper.checkStringNull(birthYear);
                Show(R.id.birthyear, birthYear);


                String universityName = u.universityName;
                universityName = Helper.checkStringNull(universityName);
                Show(R.id.universityName, universityName);

                String recordName = u.recordName;
                recordName = Helper.checkStringNull(recordName);
                Show(R.id.recordName, recordName);

                String speciality = u.speciality;
                speciality = Helper.checkStringNull(speciality);
                Show(R.id.speciality, speciality);

                String birthPlace = u.birthPlace;
                birthPlace = Helper.checkStringNull(birthPlace);
                Show(R.id.birthPlace, birthPlace);

                String seniorSchoolName = u.seniorSchoolName;
                seniorSchoolName = Helper.checkStringNull(seniorSchoolName);
                Show(R.id.seniorSchoolName, seniorSchoolName);

                // A null listTag throws inside buildToolbar and skips the map, photo, favourite,
                // contact and title steps below.
                buildToolbar(u.listTag);


                boolean mapExists;
                String BLatLon = u.BLatLon;
                // An absent or empty BLatLon hides the map image and arrow with INVISIBLE, keeping
                // their space, and removes imageView1 with GONE; otherwise the row becomes a map
                // link.
                if (BLatLon == null || BLatLon.equals("")) {
                    mapExists = false;
                } else {
                    mapExists = true;
                }

                if (!mapExists) {
                    ImageView map = (ImageView) getActivity().findViewById(
                            R.id.teachermap);
                    map.setVisibility(View.INVISIBLE);

                    getActivity().findViewById(R.id.linearLayoutrightarrow).setVisibility(View.INVISIBLE);
                    getActivity().findViewById(R.id.imageView1).setVisibility(View.GONE);
                } else {
                    initViewMap(BLatLon, fastBlockName, contact);
                }

                // hasPhoto is not passed through checkStringNull, so a null value throws and skips
                // the rest; "1" loads the real photo, and any other value loads the default.
                if (u.hasPhoto.equals("1")) {
                    String urlOfPhoto = u.urlOfPhoto;
                    String urlOfLargePhoto = u.urlOfLargePhoto;

                    ImageView photo = (ImageView) getActivity().findViewById(
                            R.id.photo);
                    // The same small photo URL also fills the host's ivSmallHead, and tapping the
                    // photo opens PhotoActivity with the large URL under "url".
                    Picasso.with(getActivity()).load(urlOfPhoto).into(photo);
                    //设置头像
                    Picasso.with(getActivity()).load(urlOfPhoto).into(((TeacherDetailsActivity) getActivity()).ivSmallHead);
                    photo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), PhotoActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("url", urlOfLargePhoto);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                } else {
                    // No click listener is set on the default photo by this branch.
                    String urlOfDefaultPhoto = u.urlOfDefaultPhoto;
                    ImageView photo = (ImageView) getActivity().findViewById(
                            R.id.photo);
                    Picasso.with(getActivity()).load(urlOfDefaultPhoto).into(photo);
                }
                // Any value other than "1" counts as not a favourite.
                String favoriteExists = u.favoriteExists;
                favoriteExists = Helper.checkStringNull(favoriteExists);
                if (favoriteExists.equals("1")) {
                    mFavoriteExists = true;
                } else {
                    mFavoriteExists = false;
                }

                //把数据传给Activity
                ((TeacherDetailsActivity) getActivity()).setData(contact, fastBlockName, servicePhone, serviceMobile, mFavoriteExists);

                LinearLayout linearlayoutviewcontactinfo = (LinearLayout) getActivity()
                        .findViewById(R.id.layoutviewcontactinfo);
                // The flag controls both the row's visibility and whether the click handler is
                // bound, so this call attaches no listener to a hidden row.
                boolean canViewContactInfo = u.canViewContactInfo;
                linearlayoutviewcontactinfo
                        .setVisibility(canViewContactInfo ? View.VISIBLE : View.GONE);
                if (canViewContactInfo) {
                    initControls(teacherCode);
                }

                String strTitle = String.format("%s%s%s", fastBlockName, contact, teacherCode);
                // The title set is teacherCode with contact in parentheses, e.g. code T100 and
                // contact Tutor give "T100(Tutor)"; it replaces the string built on the line
                // above, and the host must be a FragmentActivityBase.
                strTitle = String.format("%s(%s)", teacherCode, contact);
                ((FragmentActivityBase) getActivity()).setCustomTitle(strTitle);


            } catch (Exception ex) {
                // Errors are only logged; unlike a JSON failure in onSuccess, no retry prompt is
                // shown here.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Replaces all chips in the toolbar FlexboxLayout with one TextView per tag, so calling it
     * again, for example with cached data and then live data, does not duplicate them.
     */
    private void buildToolbar(ToolbarBean[] listTag) {
        FlexboxLayout flexboxLayout = (FlexboxLayout) getActivity().findViewById(R.id.toolbar);
        flexboxLayout.removeAllViews();
        for (int i = 0; i < listTag.length; i++) {
            String tagName = listTag[i].tagName;
            TextView textView = new TextView(getContext());
            FlexboxLayout.LayoutParams layoutParams =
                    new FlexboxLayout.LayoutParams(
                            FlexboxLayout.LayoutParams.WRAP_CONTENT,
                            FlexboxLayout.LayoutParams.WRAP_CONTENT);
            // Margins and padding are raw pixels while the text size is 12sp, so chip spacing does
            // not scale with screen density the way the text does.
            layoutParams.setMargins(20, 10, 0, 5);
            textView.setLayoutParams(layoutParams);
            textView.setText(tagName);
            textView.setPadding(30, 0, 30, 0);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setBackground(getResources().getDrawable(R.drawable.shape_rectangle));
            textView.setGravity(Gravity.CENTER);
            flexboxLayout.addView(textView);
        }
    }
}
