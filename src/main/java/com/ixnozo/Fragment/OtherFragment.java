/*
 * Builds the "more" tab: a list of menu rows that opens other screens, checks for an app update,
 * closes the account or logs out. onActivityCreated sets a flag and calls initData, which builds
 * the row maps once, binds them through MyAdapter and routes clicks by each row's ItemId. The
 * update path runs GetContent, getServerVerCode, doUpdate and then showAlertDialog, which either
 * starts the download service or requests storage permission with code 15. That request is
 * finished in onRequestPermissionsResult, which reuses the fileUrl and customDialog fields. Close
 * account and logout show confirmation dialogs with callback numbers 5 and 6, which
 * onPositiveButtonClicked handles.
 */
package com.ixnozo.Fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.ixnozo.Activity.AboutActivity;
import com.ixnozo.Activity.CityListActivity;
import com.ixnozo.Activity.CustomDialog;
import com.ixnozo.Activity.FeedbackActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.ReviewedListActivity;
import com.ixnozo.Activity.SettingActivity;
import com.ixnozo.Activity.WebWrapperActivity;
import com.ixnozo.common.Define;
import com.ixnozo.common.DownLoadAPKUtils;
import com.ixnozo.common.Helper;
import com.ixnozo.common.Market;
import com.ixnozo.common.Share;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.ixnozo.util.PermissionUtils;
import com.ixnozo.widget.SwitchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherFragment extends BaseFragment {

    /**
     * Set only in onActivityCreated; initData does nothing until this is true, so the list is
     * never built before mRootView and mActivity are ready.
     */
    private boolean mActivityCreate = false;
    /**
     * Makes initData build the list and attach the click listener at most once, even if initData
     * is called again.
     */
    private boolean mIsInitData = false;
    /**
     * Set by getServerVerCode so the download can still start later in onRequestPermissionsResult,
     * after the update dialog's listener has returned.
     */
    private String fileUrl;
    /**
     * One map per row, with the keys ItemImage, ItemId, ItemText, Group and ResId; the adapter and
     * the click listener both index it by list position.
     */
    private List<Map<String, Object>> mData;
    /**
     * Holds the update dialog so that the download path, in either the dialog listener or the
     * permission callback, can dismiss it.
     */
    private CustomDialog customDialog;

    @Override
    public View initView() {
        // Inflates the fragment layout that contains the otherlist ListView, which initData looks
        // up later.
        View layout = mLayoutInflater.inflate(
                R.layout.otherlist, null);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag must be set before initData runs, or the guard inside initData would skip the
        // setup.
        mActivityCreate = true;
        initData();

    }

    @Override
    protected void initData() {
        super.initData();
        // Runs the setup only on the first call made after the activity exists.
        if (mActivityCreate && !mIsInitData) {
            mIsInitData = true;
            super.setCustomTitle(getString(R.string.tab_main_more));
            ListView lv = (ListView) mRootView.findViewById(R.id.otherlist);
            // mData must be filled before the adapter is set, because getCount and getView read it
            // directly.
            mData = getData();
            MyAdapter adapter = new MyAdapter(mActivity);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // ItemId is stored boxed; the cast unboxes it, and the chain below compares it
                    // with each menu code, so a row's code alone decides its action.
                    int itemid = (int) mData.get(position).get("ItemId");

                    if (Define.OtherMenuIndex.ReviewHistory.getCode() == itemid) {
                        Intent intent = new Intent(mActivity, ReviewedListActivity.class);
                        startActivity(intent);
                    } else if (Define.OtherMenuIndex.Setting.getCode() == itemid) {
                        Intent intent = new Intent(mActivity, SettingActivity.class);
                        startActivity(intent);
                    } else if (Define.OtherMenuIndex.SelectCity.getCode() == itemid) {
                        Intent intent = new Intent(mActivity, CityListActivity.class);
                        startActivity(intent);
                    } else if (Define.OtherMenuIndex.About.getCode() == itemid) {
                        Intent intent = new Intent(mActivity, AboutActivity.class);
                        startActivity(intent);
                    } else if (Define.OtherMenuIndex.ContactUs.getCode() == itemid) {
                        Intent intent = new Intent(mActivity, WebWrapperActivity.class);
                        intent.putExtra("mUrl", Helper.getContactUsUrl(mActivity));
                        intent.putExtra("openInnerBrowser", true);
                        intent.putExtra("useLocalCityId", true);
                        startActivity(intent);
                    } else if (Define.OtherMenuIndex.Update.getCode() == itemid) {
                        // Starts the asynchronous version check; a result dialog appears only once
                        // the server replies.
                        GetContent();
                    } else if (Define.OtherMenuIndex.Feedback.getCode() == itemid) {
                        Intent intent = new Intent(mActivity, FeedbackActivity.class);
                        startActivity(intent);
                    } else if (Define.OtherMenuIndex.Agreement.getCode() == itemid) {
                        Intent intent = new Intent(mActivity, WebWrapperActivity.class);
                        intent.putExtra("mUrl", Helper.getAgreementUrl(mActivity));
                        intent.putExtra("openInnerBrowser", true);
                        startActivity(intent);
                    } else if (Define.OtherMenuIndex.Recommend.getCode() == itemid) {

                    } else if (Define.OtherMenuIndex.CloseAccount.getCode() == itemid) {
                        closeAccount();
                    } else if (Define.OtherMenuIndex.Logout.getCode() == itemid) {
                        logout();
                    }
                }
            });
        }
    }

    /**
     * Builds the rows in display order. Each Group value marks a section, and neighbouring rows
     * with the same group share a section. Because initData builds this list once, the login rows
     * depend on the login state when the list was first built.
     */
    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        Map<String, Object> map = new HashMap<String, Object>();

        map = new HashMap<String, Object>();
        int itemid = R.drawable.reviewedhistory;
        map.put("ItemImage", itemid);
        // getText returns a CharSequence, which is stored as is; getView later casts ItemText to
        // String.
        CharSequence itemtext = getResources().getText(R.string.reviewed_history);
        map.put("ItemId", Define.OtherMenuIndex.ReviewHistory.getCode());
        map.put("ItemText", itemtext);
        map.put("Group", "G1");
        // getView draws the icon from ResId; ItemImage is not read in this class.
        map.put("ResId", itemid);
        list.add(map);

        map = new HashMap<String, Object>();
        itemid = R.drawable.setting;
        map.put("ItemImage", itemid);
        itemtext = getResources().getString(R.string.setting);
        map.put("ItemId", Define.OtherMenuIndex.Setting.getCode());
        map.put("ItemText", itemtext);
        map.put("Group", "G1");
        map.put("ResId", itemid);
        list.add(map);

        itemid = R.drawable.contactus;// contactus
        map = new HashMap<>();
        map.put("ItemImage", itemid);
        map.put("ItemId", Define.OtherMenuIndex.ContactUs.getCode());
        map.put("ItemText", getResources().getString(R.string.contactus_info));
        map.put("Group", "G2");
        map.put("ResId", itemid);
        list.add(map);

        map = new HashMap<>();
        map.put("ItemImage", R.drawable.grid_about);
        map.put("ItemId", Define.OtherMenuIndex.About.getCode());
        map.put("ItemText", getResources().getString(R.string.about));
        map.put("Group", "G2");
        // ResId differs from ItemImage here, so this row shows the about drawable; the Feedback
        // row below likewise shows commentapp.
        map.put("ResId", R.drawable.about);
        list.add(map);

        map = new HashMap<>();
        itemid = R.drawable.feedback;// feedback
        map.put("ItemImage", itemid);
        map.put("ItemId", Define.OtherMenuIndex.Feedback.getCode());
        map.put("ItemText", getResources().getString(R.string.feedback));
        map.put("Group", "G3");
        map.put("ResId", R.drawable.commentapp);
        list.add(map);

        map = new HashMap<>();
        itemid = R.drawable.selectcity;// SelectCity
        map.put("ItemImage", itemid);
        map.put("ItemId", Define.OtherMenuIndex.SelectCity.getCode());
        map.put("ItemText", getResources().getString(R.string.select_city));
        map.put("Group", "G3");
        map.put("ResId", itemid);
        list.add(map);

        map = new HashMap<>();
        itemid = R.drawable.agreement;
        map.put("ItemImage", itemid);
        map.put("ItemId", Define.OtherMenuIndex.Agreement.getCode());
        map.put("ItemText", getResources().getString(R.string.agreementall));
        map.put("Group", "G4");
        map.put("ResId", itemid);
        list.add(map);

        map = new HashMap<>();
        itemid = R.drawable.recommend;
        map.put("ItemImage", itemid);
        map.put("ItemId", Define.OtherMenuIndex.Recommend.getCode());
        map.put("ItemText", getResources().getString(R.string.recommend));
        map.put("Group", "G5");
        map.put("ResId", itemid);
        list.add(map);

        // The close account and logout rows are added only while the "logined" flag is true.
        boolean bStatus = Share.getBooleanByKey(mActivity, "logined");
        if (bStatus) {

            //<editor-fold desc="CloseAccount">
            if (Define.EnumMarketType.Vivo.getCode() == Market.MarketId
                    || Define.EnumMarketType.HuaWei.getCode() == Market.MarketId
                    || Define.EnumMarketType.Oppo.getCode() == Market.MarketId
                    || Define.EnumMarketType.XiaoMi.getCode() == Market.MarketId
                    || Define.EnumMarketType.Tencent.getCode() == Market.MarketId
            ) {
                // Added only for the five market types listed above. It shares group G5 with
                // Recommend, so no separator appears between the two rows.
                map = new HashMap<>();
                itemid = R.drawable.closeaccount;// closeaccount
                map.put("ItemImage", itemid);
                map.put("ItemId", Define.OtherMenuIndex.CloseAccount.getCode());
                map.put("ItemText", getResources().getString(R.string.closeaccount));
                map.put("Group", "G5");
                map.put("ResId", itemid);
                list.add(map);
            }

            //</editor-fold>

            //<editor-fold desc="Logout">

            map = new HashMap<>();
            // Logout gets its own group G6, so a separator bar is drawn above it.
            itemid = R.drawable.ic_close_dialog_normal;// logout
            map.put("ItemImage", itemid);
            map.put("ItemId", Define.OtherMenuIndex.Logout.getCode());
            map.put("ItemText", getResources().getString(R.string.logout));
            map.put("Group", "G6");
            map.put("ResId", itemid);
            list.add(map);
            //</editor-fold>

        }

        return list;
    }

    /**
     * Caches the views of one inflated row; it is stored as the row's tag so recycled rows skip
     * the findViewById lookups.
     */
    public final class ViewHolder {
        public ImageView icon;
        public TextView itemname;
        public LinearLayout bar;
        public SwitchView switchView;
        public ImageView arrow;
    }

    /**
     * Reads the outer mData list directly, so its count and rows always match what the click
     * listener indexes.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the row map; callers read mData themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Read first because the row type, not the recycled view, decides whether the switch
            // or the arrow is shown.
            int itemid = (int) mData.get(position).get("ItemId");
            if (convertView == null) {

                holder = new ViewHolder();
                // A new row is built only when there is no view to recycle; recycled rows reuse
                // the holder through the tag.
                convertView = mInflater.inflate(R.layout.otherlistitem, null);
                holder.itemname = (TextView) convertView
                        .findViewById(R.id.itemname);
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.icon);
                holder.bar = (LinearLayout) convertView.findViewById(R.id.sepbar);
                holder.switchView = (SwitchView) convertView.findViewById
                        (R.id.switchviewwechat);
                holder.arrow = (ImageView) convertView.findViewById
                        (R.id.imageViewArrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rows are recycled, so each branch sets the visibility of both the arrow and the
            // switch. This way a view reused from the Recommend row does not keep its switch.
            if (Define.OtherMenuIndex.Recommend.getCode() == itemid) {
                holder.arrow.setVisibility(View.GONE);
                // Defaults to on until the user has changed it once. For example, with
                // RECOMMEND_SET_ALREADY false the switch shows true whatever RECOMMEND holds.
                Boolean status = true;
                if (Share.getBooleanByKey(getActivity(),
                        "RECOMMEND_SET_ALREADY")) {
                    status = Share.getBooleanByKey(getActivity(),
                            "RECOMMEND");
                }
                holder.switchView.setVisibility(View.VISIBLE);
                holder.switchView.setSwitchStatus(status);
                // The listener is replaced on every bind. Each change saves the new value and
                // marks the setting as chosen, so the default no longer applies.
                holder.switchView.setOnSwitchChangeListener(new SwitchView.OnSwitchChangeListener() {
                    @Override
                    public void onSwitchChanged(boolean islighton) {
                        Share.saveBooleanByKey(getActivity(),
                                "RECOMMEND", islighton);
                        Share.saveBooleanByKey(getActivity(),
                                "RECOMMEND_SET_ALREADY", true);
                    }
                });
            } else {
                holder.arrow.setVisibility(View.VISIBLE);
                holder.switchView.setVisibility(View.GONE);
            }

            // The first row compares against "", so it always gets a separator.
            String groupValue = (String) mData.get(position).get("Group");
            String groupValueLast = "";
            if (position > 0) {
                groupValueLast = (String) mData.get(position - 1).get("Group");
            }

            // A separator bar is shown at the start of each new group
            if (groupValue.equalsIgnoreCase(groupValueLast)) {
                holder.bar.setVisibility(View.GONE);
            } else {
                holder.bar.setVisibility(View.VISIBLE);
            }

            holder.itemname.setText((String) mData.get(position).get("ItemText"));
            int id = (int) mData.get(position).get("ResId");
            // A ResId of 0 means no image to set; every row built in getData has a nonzero
            // drawable.
            if (id != 0) {
                holder.icon.setImageResource(id);
            }

            return convertView;
        }

    }

    @Override
    public void onClick(View v) {
        // Only the back view is handled; it finishes the host activity.
        switch (v.getId()) {
            case R.id.back:
                mActivity.finish();
                break;
            default:
                break;
        }
    }

    private void GetContent() {
        // Posts to the version endpoint with an empty body; common query parameters are appended
        // by Helper.
        String url = String.format("%s/http/version", "https://www.tutorapp.example");
        url = Helper.appendCommonUrlPara(url, mActivity);
        HashMap<String, Object> params = new HashMap<>();
        HttpUtil.sendPost(url, params).execute(new DataCallBack<String>(getContext(), String.class) {
            @Override
            public void onSuccess(String json) {
                getServerVerCode(json);
            }

            @Override
            public void onFailure(String json) {
                super.onFailure(json);
            }
        });

    }

    /**
     * All four keys must be present. If any is missing or the JSON is malformed, a JSONException
     * skips doUpdate and shows the network error toast. The return value is always true and is not
     * used by the caller.
     */
    private boolean getServerVerCode(String json) {
        try {
            JSONObject jsonServer = new JSONObject(json);
            int vCode = jsonServer.getInt("versionCode");
            String vName = jsonServer.getString("versionName");
            String vSummary = jsonServer.getString("versionSummary");
            // Kept in the field as well as passed on, for the permission callback path.
            fileUrl = jsonServer.getString("fileUrl");
            doUpdate(vCode, fileUrl, vName, vSummary);

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(mActivity, R.string.error_network_problem,
                    Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    private void doUpdate(int vCode, String fileUrl, String vName,
                          String vDesc) {
        String message;
        // An update is offered only when the server's code is strictly greater. For example,
        // server 42 against local 40 shows the update dialog, while 40 against 40 shows the
        // "latest version" tip.
        int localVersionCode = Define.getVerCode(mActivity);
        if (vCode > localVersionCode) {
            // The resource string takes the server's version name and then its summary.
            message = String.format(getResources().getString(R.string.newversionsumary), vName, vDesc);
            showAlertDialog(mActivity, message, fileUrl);
        } else {
            String verName = Define.getVerName(mActivity);
            message = String.format(getResources().getString(R.string.belatestversion), verName);
            super.showTipDialog(mActivity, message);
        }
    }

    /**
     * The positive button first requires a network, then storage write permission, and only then
     * starts the download. Without permission it requests it and leaves the download to
     * onRequestPermissionsResult.
     */
    protected void showAlertDialog(final Context activity, String message, final String fileUrl) {


        CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.setMessage(message);
        builder.setTitle(R.string.title_alert);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // With no available network, only a toast is shown and nothing else
                        // happens.
                        if (!checkNetworkState()) {
                            Toast.makeText(mActivity, R.string.nonethint,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!PermissionUtils.hasSelfPermission(mActivity,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // Request code 15 is the value onRequestPermissionsResult checks
                            // before starting the download.
                            PermissionUtils.requestPermissionByFragment(OtherFragment.this
                                    , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    15);
                        } else {
                            // Dismissed through the field, which is assigned below before the
                            // dialog is shown and so is set by the time the button is pressed.
                            customDialog.dismiss();
                            Toast.makeText(mActivity, R.string.startdownload,
                                    Toast.LENGTH_SHORT).show();
                            Intent updateIntent = new Intent(mActivity,
                                    DownLoadAPKUtils.class);
                            // The download service receives the server's file URL under the "path"
                            // extra.
                            updateIntent.putExtra("path", fileUrl);
                            mActivity.startService(updateIntent);
                        }
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
        // Must be stored before show so both download paths can dismiss this dialog.
        customDialog = builder.create();
        customDialog.show();
    }

    /**
     * Returns false when there is no active network at all, otherwise whether that network is
     * available.
     */
    public boolean checkNetworkState() {
        ConnectivityManager manager = (ConnectivityManager) mActivity.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        return (networkinfo != null) ? networkinfo.isAvailable() : false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Matches the update dialog's request; any other request code is ignored here.
        if (requestCode == 15) {
            // Only the first result is checked, since only one permission was requested. This
            // repeats the dialog's download steps using the fileUrl and customDialog fields.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                customDialog.dismiss();
                Toast.makeText(mActivity, R.string.startdownload,
                        Toast.LENGTH_SHORT).show();
                Intent updateIntent = new Intent(mActivity,
                        DownLoadAPKUtils.class);
                updateIntent.putExtra("path", fileUrl);
                mActivity.startService(updateIntent);
            } else {
                // The "refused" tip is shown only when a rationale should be shown for both read
                // and write storage; any other denial gets the general space tip.
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        && ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(mActivity, getString(R.string.refuse_space_permission_tips), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, getString(R.string.space_permission_tips), Toast.LENGTH_SHORT).show();
                }
            }
        }


    }

    //<editor-fold desc="About CloseAccount">

    /**
     * 注销帐号
     */
    private void closeAccount() {
        // Callback number 5 is the value onPositiveButtonClicked maps to doCloseAccount.
        String title = (String) getResources().getText(R.string.closeaccount_confirm);
        super.showAlertDialog(getActivity(), title, 5);
    }

    /**
     * Callback 5 closes the account, 6 logs out, and any other number is ignored.
     */
    @Override
    protected void onPositiveButtonClicked(int callBackNumber) {
        if (5 == callBackNumber) {
            doCloseAccount();
        } else if (6 == callBackNumber) {
            super.setLogout(false);
        }

    }

    /**
     * 注销帐号
     */
    protected void doCloseAccount() {
        // Nothing is sent unless the "logined" flag is set, so the call is skipped when there is
        // no session.
        boolean bStatus = Share.getBooleanByKey(mActivity, "logined");
        if (bStatus) {
            String url = String.format("%s/http/my", "https://www.tutorapp.example");
            url = mActivity.appendCommonUrlPara(url);
            // The progress indicator is dismissed in both onSuccess and onFailure.
            showProgress(getResources().getString(R.string.submitting));
            HashMap<String, Object> params = new HashMap<String, Object>();
            // The only body parameter is the close account command code.
            params.put("command", Define.Command.CloseAccount.getCode());

            HttpUtil.sendPost(url, params).execute(
                    new DataCallBack<String>(getActivity(), String.class) {

                        @Override
                        public void onSuccess(String json) {
                            dismissProgress();
                            try {
                                JSONObject resultObject = new JSONObject(json);
                                String resultIdStr = resultObject.getString("resultId");
                                // resultId is compared as a string; "0" shows the server message
                                // and then logs out, while any other value only shows the message.
                                if ("0".equals(resultIdStr)) {
                                    showTip(resultObject.getString("resultDesc"));
                                    onLogout();
                                } else {
                                    showTip(resultObject.getString("resultDesc"));
                                }
                            } catch (JSONException e) {
                                // A body that is not the expected JSON leaves the login state
                                // unchanged and only shows the network error toast.
                                e.printStackTrace();
                                Toast.makeText(mActivity, R.string.error_network_problem,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(String json) {
                            // On a request failure the progress indicator is closed before the
                            // error dialog is shown.
                            dismissProgress();
                            showErrorTipDialog(R.string.error_network_problem);
                        }
                    });
        }
    }

    //</editor-fold>

    //<editor-fold desc="About LogOut">

    /**
     * 退出登录--注销
     */
    private void logout() {
        // Callback number 6 makes onPositiveButtonClicked call setLogout(false).
        String strTip = (String) getResources().getText(R.string.logout_confirm);
        super.showAlertDialog(getActivity(), strTip, 6);
    }
    //</editor-fold>

}
