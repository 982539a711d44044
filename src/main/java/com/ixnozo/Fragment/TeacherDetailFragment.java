/*
 * Shows a teacher's comment history in a pull-to-refresh list. When the activity is created and
 * the fragment is visible, the first initData call binds a TeacherDetailAdapter and posts a
 * request for the "teacherId" argument. A reply whose resultId is "0" is shown and cached under
 * that id; any other resultId shows its description. On network failure the cached reply for the
 * same id is shown if there is one.
 */
package com.ixnozo.Fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.Activity.R;
import com.ixnozo.Adapter.TeacherDetailAdapter;
import com.ixnozo.common.Helper;
import com.ixnozo.db.DbHelper;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherDetailFragment extends BaseFragment{

    private TeacherDetailAdapter teacherDetailAdapter;
    private PullToRefreshListView mPullRefreshListView;
    private ListView mActualListView;
    private String TAG = "TeacherDetailFragment";
    private List<Map<String, Object>> mData;                    //本地数据
    /**
     * Both flags gate initData together with mIsVisibleToUser, so the setup runs once.
     */
    private boolean mActivityCreate;
    private boolean mIsInitData;

    @Override
    public View initView() {
        View view = mLayoutInflater.inflate(R.layout.teacherdetailshistory, null);
        return view;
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
        if (mActivityCreate && mIsVisibleToUser && !mIsInitData) {
            mIsInitData = true;
            // Must run before setAdapter, because it assigns mActualListView.
            initPullToRefresh();
            teacherDetailAdapter = new TeacherDetailAdapter(getActivity());
            // showData appends to this list.
            mData = new ArrayList<>();
            mActualListView.setAdapter(teacherDetailAdapter);
            getContent();
        }

    }

    @Override
    protected void retry() {
        getContent();
    }

    private void getContent() {
        Bundle bundle = getArguments();
        // Without arguments no request is sent, and the list stays hidden.
        if(bundle!=null) {
            final String teacherId = bundle.getString("teacherId");
            String url = String.format("%s/http/teacherdetails?teacherCode=%s", "https://www.tutorsite.example", teacherId);
            url = super.appendCommonUrlPara(url);
            HashMap<String, Object> obj = new HashMap<String, Object>();
            // Sent in the POST body alongside the teacher code in the URL.
            obj.put("GetAllMediumType", 1);
            obj.put("command", 2);
            HttpUtil.sendPost(url, obj).execute(new DataCallBack<String>(getContext(), String.class) {
                @Override
                public void onSuccess(String responseEntity) {
                    mRootView.findViewById(R.id.ll_lListViewHistory).setVisibility(View.VISIBLE);
                    hideIndicator();
                    try {
                        JSONObject json = new JSONObject(responseEntity);
                        String resultId = json.getString("resultId");
                        // Only a reply with resultId "0" is shown and cached; other values show
                        // resultDesc as a tip.
                        if ("0".equals(resultId)) {
                            showData(responseEntity);
                            DbHelper.addCache(getActivity(), teacherId, responseEntity);
                        } else {
                            String resultDesc = json.getString("resultDesc");
                            showTip(resultDesc);
                        }
                    } catch (JSONException e) {
                        // A reply that does not parse falls through to the retry view.
                        e.printStackTrace();
                        showLoding();
                        showErrorWithRetry();
                    }
                }

                @Override
                public void onFailure(String errorMsg) {
                    super.onFailure(errorMsg);
                    // Falls back to the cached reply under the same teacher id; with no cache, the
                    // retry view is shown.
                    String result = DbHelper.getCache(getActivity(), teacherId);
                    if (result != null) {
                        mRootView.findViewById(R.id.ll_lListViewHistory).setVisibility(View.VISIBLE);
                        hideIndicator();
                        showData(result);
                    } else {
                        showErrorWithRetry();
                    }
                }
            });
        }
    }

    private void initPullToRefresh() {
        // Looked up in the activity's view tree, not in mRootView.
        mPullRefreshListView = (PullToRefreshListView)getActivity().findViewById(R.id.lListViewHistory);
        mActualListView = mPullRefreshListView.getRefreshableView();
    }
    /**
     * Appends to mData without clearing it. An item missing a field is skipped by the inner catch,
     * and a missing "listComment" stops parsing. In either case the adapter gets whatever was
     * collected.
     */
    protected void showData(String responseData) {
        try {
            JSONObject resultJson = new JSONObject(responseData);
            JSONArray commentInfoArray = (JSONArray) resultJson.get("listComment");

            int  currItemCount = commentInfoArray.length();
            for (int i = 0; i < currItemCount; i++) {
                try {
                JSONObject item = (JSONObject) commentInfoArray.opt(i);
                // The value is discarded, but getString still throws if "id" is missing, which
                // skips that item.
                Helper.checkStringNull(item.getString("id"));
                String subjectName = Helper.checkStringNull(item.getString("subjectName"));
                String blockName = Helper.checkStringNull(item.getString("blockName"));
                String comment = Helper.checkStringNull(item.getString("comment"));
                String matchTime = Helper.checkStringNull(item.getString("matchTime"));
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("subjectName", subjectName);
                map.put("blockName", blockName);
                map.put("comment", comment);
                map.put("matchTime",matchTime);
                mData.add(map);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even when parsing failed, so the adapter always receives the current list.
        teacherDetailAdapter.updateDatas(mData);
    }

}
