/*
 * Lists appointments addressed to a teacher for one status, loading them page by page from the
 * server into a pull-to-refresh list. Loading is lazy: initData does its setup and first request
 * only once the activity exists and the tab is visible, and never twice. getContent posts the page
 * request, and its callback caches the raw response and hands it to showData, which parses rows
 * into mData, stops paging when all rows are loaded and sets the title count. MyAdapter renders
 * each map in mData and wires the dial, teacher and order actions per row. mStatusId is sent with
 * every request, so setStatusId should run before the first load.
 */
package com.ixnozo.Fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.Security;
import com.ixnozo.Activity.TeacherDetailsActivity;
import com.ixnozo.Activity.WebWrapperActivity;
import com.ixnozo.common.Define;
import com.ixnozo.common.Helper;
import com.ixnozo.common.Share;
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

public class AppointmentListToTeacherFragment extends BaseFragment {
    private String username, password;

    private int mStatusId;

    private MyAdapter adapter;

    private MyApplication app;

    private PullToRefreshListView mPullRefreshListView;
    private List<Map<String, Object>> mData;
    private ListView mActualListView;
    private boolean mActivityCreated;
    private boolean mIsInitData;
    /**
     * Total rows reported by the server; -1 means no response has been parsed yet, so the title
     * count is not shown on becoming visible.
     */
    private int mTotalCount = -1;
    private String mCallPhoneNumber;

    @Override
    public View initView() {
        return mLayoutInflater.inflate(R.layout.appointment_list_to_teacher_fragment_view, null);
    }

    public void setStatusId(int statusId) {
        mStatusId = statusId;
    }

    /**
     * Together with onActivityCreated this forms a two-sided gate: whichever of the two events
     * comes last triggers the first load in initData. After loading, becoming visible again only
     * refreshes the title, so switching tabs shows this tab's count without a new request.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            mIsVisibleToUser = true;
            if(mIsInitData) {
                if(-1 != mTotalCount) {
                    showTotalCount();
                }
            } else {
                initData();
            }
        } else {
            mIsVisibleToUser = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivityCreated = true;
        initData();
    }

    @Override
    public void initData() {
        super.initData();
        // All three flags are checked so a hidden tab sends no request and a later call does not
        // rebuild the adapter and reset mData.
        if(mActivityCreated && mIsVisibleToUser && !mIsInitData) {
            mIsInitData = true;

            initPullToRefresh();
            super.initGesture();
            app = MyApplication.getInstance();
            adapter = new MyAdapter(mActivity);
            mData = new ArrayList<Map<String, Object>>();
            getContent(Define.LoadType.Init);
        }
    }
    /**
     * BOTH allows pull-up to load more; PULL_FROM_START is set once the last page is reached so no
     * empty page is requested.
     */
    private void enablePullFromEnd() {
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
    }

    private void disablePullFromEnd() {
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    private void initPullToRefresh() {
        mPullRefreshListView = (PullToRefreshListView)mRootView.findViewById(R.id.lListView);
        mActualListView = mPullRefreshListView.getRefreshableView();
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts from page 1 and turns pull-up back on at once, since a
                // refresh may reveal more pages than the earlier last page.
                getContent(Define.LoadType.PULL_TO_REFRESH);
                enablePullFromEnd();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getContent(Define.LoadType.PULL_TO_LOADMORE);
            }
        });
        //在下拉和上拉的时候，增加文字提示
        mPullRefreshListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            // Pull Event
            public void onPullEvent(PullToRefreshBase<ListView> refreshView,
                                    PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                // The last-updated label is refreshed as soon as the user starts pulling, before
                // any request is made.
                if(state == PullToRefreshBase.State.PULL_TO_REFRESH) {
                    mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadbleLastUpdatedTime());
                }
                // The hint text depends on the pull direction, so the one loading layout proxy
                // shows the right prompt at both ends.
                if (PullToRefreshBase.Mode.PULL_FROM_END == direction) {
                    String label = getResources().getString(R.string.pulluptorefresh);
                    mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(label);
                } else if (PullToRefreshBase.Mode.PULL_FROM_START == direction) {
                    String label = getResources().getString(R.string.pulldowntorefresh);
                    mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(label);
                }
            }
        });
    }

    @Override
    protected void retry() {
        getContent(Define.LoadType.Init);
    }

    private void getContent(final Define.LoadType type) {
        // Page choice: Init and retry ask for page 1 without changing currPageIndex; refresh
        // resets currPageIndex to 1; load-more asks for currPageIndex, which each success raises
        // by one. For example, after a refresh loads page 1 the index is 2, so the next pull-up
        // requests page 2 and leaves the index at 3.
        int page = 1;
        if(Define.LoadType.PULL_TO_REFRESH== type) {
            page = currPageIndex = 1;
        } else if(Define.LoadType.PULL_TO_LOADMORE == type) {
            page = currPageIndex;
        }
        username = Share.getStringByKey(mActivity, "username");
        password = Share.getStringByKey(mActivity, "password");
        password = Security.md5(password);
        String url = String.format("%s/http/my", "https://www.tutoring.example");
        // Common query parameters from the base class are added to the address; the command, page
        // and status travel as POST fields.
        url = appendCommonUrlPara(url);
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("command", "appointmentlisttoteacher");
        paramsMap.put("page", String.valueOf(page));
        paramsMap.put("StatusId", String.valueOf(mStatusId));

        HttpUtil.sendPost(url, paramsMap).execute(new DataCallBack<String>(getContext(),String.class) {
            @Override
            public void onSuccess(String responseInfo) {
                // The list wrapper is shown and the loading indicator hidden before parsing, so
                // even an empty or rejected result replaces the indicator.
                mRootView.findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
                hideIndicator();
                currPageIndex++;
                // Refresh results replace the list, while load-more results are appended to it.
                if(type == Define.LoadType.PULL_TO_REFRESH) {
                    mData.clear();
                }
                setLastUpdateTime();
                mPullRefreshListView.onRefreshComplete();
                //缓存数据到数据库
                DbHelper.addCache(mActivity, "CacheAppointmentListToTeacher", responseInfo);
                showData(responseInfo, type);
            }
            @Override
            public void onFailure(String errorInfo) {
                super.onFailure(errorInfo);
                // On failure the page index is not advanced, so pulling up again requests the same
                // page; onRefreshComplete still ends the pull animation.
                httpRequestfailed(mActivity, R.id.lListViewWrapper, "CacheAppointmentListToTeacher", type);
                mPullRefreshListView.onRefreshComplete();
            }
        });
    }

    @Override
    protected void showData(String resultStr, Define.LoadType type) {
        Map<String, Object> map;
        JSONObject jsonObject;
        JSONArray array=null;
        int recordCount = 0;
        try {
            jsonObject = new JSONObject(resultStr);
            // Any resultId other than "0" is handled as an expired login: the stored password and
            // login flags are cleared and re-login is requested, and the method returns before
            // parsing rows or updating the title.
            if(!jsonObject.getString("resultId").equals("0")) {
                Share.saveBooleanByKey(mActivity, "logined", false);
                Share.saveStringByKey(mActivity, "password", "");
                app.setLogin(false);
                needReLogin();
                adapter.notifyDataSetChanged();
                return;
            }
            array = (JSONArray) jsonObject.get("list");
            String total = jsonObject.getString("totalCount");
            // Integer.parseInt throws NumberFormatException, not JSONException, on a non-numeric
            // count, and that exception is not caught by this block.
            mTotalCount = Integer.parseInt(total);
            String count = jsonObject.getString("recordCount");
            recordCount = Integer.parseInt(count);
            // Rows are read from array only when recordCount is positive; each field passes
            // through Helper.checkStringNull and is stored under the key names the adapter reads.
            if(recordCount > 0) {
                for (int index = 0; index < array.length(); index++) {
                    JSONObject obj = (JSONObject)array.opt(index);
                    String threadId = Helper.checkStringNull(obj.getString("threadId"));
                    String contact = Helper.checkStringNull(obj.getString("contact"));
                    String studentName = Helper.checkStringNull(obj.getString("mobile"));
                    String studentLocation = Helper.checkStringNull(obj.getString("phone"));
                    String teacherName = Helper.checkStringNull(obj.getString("teacherName"));
                    String teacherCode = Helper.checkStringNull(obj.getString("teacherCode"));
                    String message = Helper.checkStringNull(obj.getString("message"));
                    String terminateType = Helper.checkStringNull(obj.getString("terminateType"));
                    String terminateTypeId = Helper.checkStringNull(obj.getString("terminateTypeId"));
                    String createdOn = Helper.checkStringNull(obj.getString("createdOn"));


                    map = new HashMap<String, Object>();
                    map.put("threadId", threadId);
                    map.put("teacherCode", teacherCode);
                    map.put("teacherName", teacherName);
                    map.put("createdOn", createdOn);
                    map.put("mobile", studentName);
                    map.put("phone", studentLocation);
                    map.put("contact", contact);
                    map.put("message", message);
                    map.put("terminateType", terminateType);
                    map.put("terminateTypeId", terminateTypeId);

                    mData.add(map);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The adapter is attached on each parsed response rather than in initData.
        mActualListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        int currentSize = mData.size();
        // Scrolls to the first newly added row: with 20 rows already shown and a page of 10
        // appended, currentSize is 30 and the selection is 20; after a refresh or the first load
        // the list holds only the new rows, so the selection is 0.
        mActualListView.setSelection(currentSize - recordCount);
        // Paging stops when the total is reached, e.g. a total of 25 with 25 rows loaded, or when
        // the server reports a total of zero or less; showNoMore then marks the end.
        if(0 < mTotalCount) {
            if(mTotalCount <= currentSize) {
                disablePullFromEnd();
                showNoMore();
            }
        } else {
            disablePullFromEnd();
            showNoMore();
        }
        showTotalCount();
        mActualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // Position 1 maps to mData index 0, since the list's positions run one ahead of
                // the data; tapping a row dials its phone value.
                mCallPhoneNumber= (String) mData.get(pos - 1).get("phone");
                Helper.dial(mCallPhoneNumber);
            }
        });
    }

    private void showTotalCount() {
        // The title reads as the fragment title followed by the count in brackets, e.g. a title
        // "Pending" with 12 gives "Pending(12)".
        String titleTpl = "%s(%d)";
        String title = String.format(titleTpl, getmFragmentTitle(), mTotalCount);
        mActivity.setCustomTitle(title);
    }

    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
        }

        public int getCount() {
            return mData.size();
        }

        /**
         * getItem returns the position itself, not the row map; rows are read from mData by index
         * in getView.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View v = null;
            // View reuse: a new row inflates the layout and keeps its child views in a ViewHolder
            // tag, and a recycled row reads them back, so findViewById runs once per row view.
            if (convertView == null) {
                holder = new ViewHolder();
                v = mInflater.inflate(R.layout.appointmentlisttoteacher_item, null);
                holder.tContact = (TextView) v.findViewById(R.id.contact);
                holder.tMobile = (TextView) v.findViewById(R.id.tMobile);
                holder.tPhone = (TextView) v.findViewById(R.id.tPhone);
                holder.tTeacher= (TextView)v.findViewById(R.id.tTeacher);
                holder.tMessage = (TextView) v.findViewById(R.id.tMessage);
                holder.tTerminateTypeId= (ImageView) v.findViewById(R.id.tTerminateTypeImage);
                holder.tTerminateType= (TextView) v.findViewById(R.id.tTerminateType);
                holder.tCreatedOn = (TextView) v.findViewById(R.id.tCreatedOn);
                holder.buttonViewTeacher= (Button) v.findViewById(R.id.viewteacher);
                holder.buttonMakeOrder= (Button) v.findViewById(R.id.makeorder);
                holder.layoutMobile = (LinearLayout)v.findViewById(R.id.linearlayoutmobile);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                v = convertView;
            }
            // threadId must be a numeric string, since Integer.valueOf throws
            // NumberFormatException otherwise; it is captured for the order button.
            final int nThreadId=Integer.valueOf((String)mData.get(position).get("threadId"));
            String strContact = (String) mData.get(position).get("contact");
            holder.tContact.setText(strContact);
            final String mobile = (String) mData.get(position).get("mobile");
            holder.tMobile.setText(mobile);
            final String phone = (String) mData.get(position).get("phone");
            holder.tPhone.setText(phone);
            String strTeacherName = (String)mData.get(position).get("teacherName");
            final String theTeacherCode = (String)mData.get(position).get("teacherCode");
            // The teacher line reads name(code), e.g. name "A" and code "42" give "A(42)"; an
            // empty code blanks the line.
            String subject = String.format("%s(%s)", strTeacherName, theTeacherCode);
            if(theTeacherCode.equals(""))
                subject = "";
            holder.tTeacher.setText(subject);
            String message = (String) mData.get(position).get("message");
            holder.tMessage.setText(message);
            String strCreatedOn = (String) mData.get(position).get("createdOn");
            holder.tCreatedOn.setText(strCreatedOn);
            String strTerminateType = (String) mData.get(position).get("terminateType");
            holder.tTerminateType.setText(strTerminateType);
            String strTerminateTypeId = (String) mData.get(position).get("terminateTypeId");
            int resId = getTerminateImage(strTerminateTypeId);
            holder.tTerminateTypeId.setImageResource(resId);
            // The mobile line is hidden when it matches the phone ignoring case, so one number is
            // not shown twice.
            if(mobile.equalsIgnoreCase(phone)) {
                holder.layoutMobile.setVisibility(View.GONE);
            } else {
                holder.layoutMobile.setVisibility(View.VISIBLE);
            }
            holder.buttonMakeOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(mActivity, WebWrapperActivity.class);
                    intent.putExtra("mUrl",Helper.getMakeOrderUrl(mActivity,nThreadId));
                    startActivity(intent);
                }
            });
            // Each branch here sets or clears its listener because row views are recycled: without
            // the null resets, a row with no teacher code or number would keep the previous row's
            // click action.
            if(!theTeacherCode.equals("")) {
                holder.buttonViewTeacher.setVisibility(View.VISIBLE);
                holder.tTeacher.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(mActivity, TeacherDetailsActivity.class);
                        intent.putExtra("teacherCode",theTeacherCode);
                        startActivity(intent);
                    }
                });
                holder.buttonViewTeacher.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(mActivity, TeacherDetailsActivity.class);
                        intent.putExtra("teacherCode",theTeacherCode);
                        startActivity(intent);
                    }
                });
            } else {
                holder.buttonViewTeacher.setVisibility(View.GONE);
                holder.tTeacher.setOnClickListener(null);
            }

            // Tapping a non-empty mobile or phone number stores it in mCallPhoneNumber and dials
            // it through Helper.
            if(!mobile.equals("")) {
                holder.tMobile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCallPhoneNumber = mobile;
                        Helper.dial(mCallPhoneNumber);
                    }
                });
            } else {
                holder.tMobile.setOnClickListener(null);
            }

            if(!phone.equals("")) {
                holder.tPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCallPhoneNumber = phone;
                        Helper.dial(mCallPhoneNumber);
                    }
                });
            } else {
                holder.tPhone.setOnClickListener(null);
            }
            return v;
        }
    }

    /**
     * Child views of one row, cached in the row's tag so recycled rows skip the lookups.
     */
    private class ViewHolder {
        public TextView tContact;
        public TextView tMobile;
        public TextView tPhone;
        public TextView tTeacher;
        public TextView tMessage;
        public ImageView tTerminateTypeId;
        public TextView tTerminateType;
        public TextView tCreatedOn;
        public Button buttonViewTeacher;
        public Button buttonMakeOrder;
        public LinearLayout layoutMobile;
    }

    /**
     * Maps the terminal type id to an icon: "2" gives the mobile icon, "4" the Android app icon,
     * "5" the iOS app icon, and "1", "3" and any other value the PC icon. The id must not be null,
     * since equals is called on it.
     */
    @Override
    protected int getTerminateImage(String strTerminateTypeId) {
        int resId;
        if(strTerminateTypeId.equals("1"))
            resId=R.drawable.terminate_pc;
        else if(strTerminateTypeId.equals("2"))
            resId=R.drawable.terminate_mobile;
        else if(strTerminateTypeId.equals("3"))
            resId=R.drawable.terminate_pc;
        else if(strTerminateTypeId.equals("4"))
            resId=R.drawable.terminate_app_android;
        else if(strTerminateTypeId.equals("5"))
            resId=R.drawable.terminate_app_ios;
        else
            resId=R.drawable.terminate_pc;
        return resId;
    }
}
