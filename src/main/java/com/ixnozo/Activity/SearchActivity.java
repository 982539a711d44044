/*
 * Runs a search screen with two lists. One is a search history loaded from the server at start.
 * The other is a suggestion list, re-requested from the server on every edit of the keyword box.
 * Both lists are stored in activity fields as lists of maps, and the inner adapters read those
 * fields directly, so each refill is followed by setting the adapter again. Tapping a suggestion
 * first posts the current keyword to be saved, then opens a teacher list, teacher details or
 * student details screen according to the suggestion's type. Tapping a history row fills the
 * keyword box. A long press offers a delete option, and the server's reply to the delete redraws
 * the history.
 */
package com.ixnozo.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends FragmentActivityBase {
    private String TAG = "SearchActivity";
    /**
     * Suggestion type codes compared with each suggestion's "type" value; any other value matches
     * no case, so the tap only saves the keyword.
     */
    private final int MatchTypeTeacherList = 1;
    private final int MatchTypeTeacherDetails = 2;
    private final int MatchTypeStudentDetails = 4;
    /**
     * Set by the long-press listener and read later in onContextItemSelected to find which history
     * row the menu acts on.
     */
    protected int longClickPosition = 0;

    @Override
    protected void onCityChanged() {
        // Only logs; the city change does not reload history or suggestions.
        Log.v(TAG, "city changed detected");
    }

    ScrollView mScrollView;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search);

        // Looked up before initSearch, which attaches its text watcher to this field straight
        // away.
        txtKey = (EditText) findViewById(R.id.keyword);

        initHistory();

        initSearch();

        initCancelClick();

        super.setCustomTitle(R.string.search);

        // Runs after initHistory, because showHistory fills mHistoryData and sets the adapter on
        // listViewHisotory.
        getHistory();
    }

    /** 将取消按钮点击事件绑定到cancel()方法,退出当前页面 */
    protected void initCancelClick() {
        TextView txtCancel = (TextView) findViewById(R.id.cancel);
        txtCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                cancel();
            }
        });
    }

    private void cancel() {
        finish();
    }

    private EditText txtKey;
    private ListView listView;
    AutoCompleteAdapter autoCompleteAdapter;
    private List<Map<String, Object>> mAutoCompleteData;
    /**
     * Sent as ReturnNewFormat 1 or 0; nothing in this class changes it, so requests always send 1.
     */
    private boolean mReturnNewFormat = true;
    /**
     * Request counter that drops stale suggestion replies. Each request captures the incremented
     * value, and a reply is shown only if no newer request or clear happened since. For example,
     * typing "a" sends seq 1 and "ab" sends seq 2; if the reply for 1 arrives afterwards, 1 != 2
     * and it is ignored.
     */
    private int mAutoCompleteSeq = 0;
    private void initSearch() {
        mAutoCompleteData = new ArrayList<Map<String, Object>>();

        autoCompleteAdapter = new AutoCompleteAdapter(this);

        listView = (ListView) findViewById(R.id.lstv_all);

        txtKey.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable arg0) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Blank or whitespace-only text counts as empty, since the check trims the key.
                String key = txtKey.getText().toString();
                if (key != null && !"".equals(key.trim())) {
                    autoComplete(key);
                } else {
                    // Bumping the counter here stops a reply that is still in flight from
                    // reopening the list after the box was cleared.
                    mAutoCompleteSeq++;
                    listView.setAdapter(null);
                    listView.setVisibility(RelativeLayout.GONE);
                }
            }
        });

        listView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Integer type = (Integer) mAutoCompleteData.get(position).get("type");
                String cond = (String) mAutoCompleteData.get(position).get("cond");
                String name = (String) mAutoCompleteData.get(position).get("name");
                // Defaults stay for any field not parsed. getString throws at the first missing
                // key, so earlier fields keep parsed values and later ones keep these defaults.
                // For example, if cond lacks "universityId", the subject, district and block
                // values are kept, while university, position and the codes stay "0" or "".
                String subjectId = "0", districtId = "0", blockId = "0", universityId = "0", positionId = "0";
                String teacherCode = "";
                String studentCode = "";
                String teacherName="";
                String teacherMobile="";
                try {
                    JSONObject json = new JSONObject(cond);
                    subjectId = json.getString("subjectId");
                    districtId = json.getString("districtId");
                    // The server's "fastBlockId" is passed on as blockId.
                    blockId = json.getString("fastBlockId");
                    universityId = json.getString("universityId");
                    positionId = json.getString("positionId");
                    teacherCode = json.getString("teacherCode");
                    studentCode = json.getString("studentCode");
                    teacherName = json.getString("teacherName");
                    teacherMobile = json.getString("teacherMobile");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String key = txtKey.getText().toString();
                // Posted for every suggestion type before navigating; its reply is ignored, so the
                // history list on screen is not refreshed by it.
                addSearchItem(key);
                switch (type) {
                case MatchTypeTeacherList:
                    Bundle bundle = new Bundle();
                    bundle.putString("subjectId", subjectId);
                    bundle.putString("districtId", districtId);
                    bundle.putString("blockId", blockId);
                    bundle.putString("universityId", universityId);
                    bundle.putString("positionId", positionId);
                    // The teacher list always receives teacherSexId "0".
                    bundle.putString("teacherSexId", "0");

                    // Only the first non-default condition in this order gets a label. For
                    // example, subjectId "3" with universityId "7" sets only subjectName. The
                    // teacher name and mobile branches pass their own values rather than the
                    // suggestion name, and "keyword" is the fallback when nothing else is set.
                    if (!subjectId.equals("0")) {
                        bundle.putString("subjectName", name);
                    }
                    else if (!universityId.equals("0")) {
                        bundle.putString("universityName", name);
                    }
                    else if (!positionId.equals("0")) {
                        bundle.putString("positionName", name);
                    }
                    else if (!blockId.equals("0")) {
                        bundle.putString("blockName", name);
                    }
                    else if (!teacherName.equals("")) {
                        bundle.putString("teacherName", teacherName);
                    }
                    else if (!teacherMobile.equals("")) {
                        bundle.putString("teacherMobile", teacherMobile);
                    }
                    else {
                        bundle.putString("keyword", name);
                    }

                    Intent it = new Intent(SearchActivity.this, TeacherListActivity.class);
                    it.putExtras(bundle);
                    startActivity(it);
                    break;
                case MatchTypeTeacherDetails:
                    Intent intent = new Intent(SearchActivity.this, TeacherDetailsActivity.class);
                    intent.putExtra("teacherCode", teacherCode);
                    startActivity(intent);
                    break;
                case MatchTypeStudentDetails:
                    Intent its = new Intent(SearchActivity.this, StudentDetailsActivity.class);
                    its.putExtra("studentCode", studentCode);
                    startActivity(its);
                    break;
                }
            }
        });
    }

    private ListView listViewHisotory;
    HisotoryAdapter historyAdapter;
    private List<Map<String, Object>> mHistoryData;

    private void initHistory() {
        mHistoryData = new ArrayList<Map<String, Object>>();

        historyAdapter = new HisotoryAdapter(this);

        listViewHisotory = (ListView) findViewById(R.id.listviewhistory);

        listViewHisotory.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Setting the text fires onTextChanged, so tapping a history row also requests
                // suggestions for that term.
                String name = (String) mHistoryData.get(position).get("name");
                // 设置给搜索框填充项
                txtKey.setText(name);
            }
        });

        listViewHisotory.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(R.string.operation);
                // Item id 1 here is the value onContextItemSelected switches on to delete.
                menu.add(0, 1, 0, R.string.delete);
            }
        });
        listViewHisotory.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored after the menu is shown; this still works because it is
                // read only when the user picks an item. Returning true consumes the long press.
                listViewHisotory.showContextMenu();
                longClickPosition = position;
                return true;
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Uses the row from the most recent long press. The id is the server's "threadId" stored
        // by showHistory.
        String id = (String) mHistoryData.get(longClickPosition).get("id");

        switch(item.getItemId()){
            case 1: //删除
                deleteSearchItem(id);
                break;
        }
        return super.onContextItemSelected(item);
    }

    private void addSearchItem(String key){
        // Within this class, subcommand 1 is used to save a keyword, 2 to delete a history entry
        // and 4 to list history.
        String url = String.format("%s/http/my?command=1&subcommand=1", "https://www.tutoring.example");
        url = super.appendCommonUrlPara(url);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("keyword", key);
        HttpUtil.sendPost(url, map).execute(new DataCallBack<String>(this, String.class) {
            @Override
            public void onFailure(String error) {
                super.onFailure(error);
            }

            @Override
            public void onSuccess(String ret) {
            }
        });

    }

    private void deleteSearchItem(String id){
        String url = String.format("%s/http/my?command=1&subcommand=2", "https://www.tutoring.example");
        url = super.appendCommonUrlPara(url);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        HttpUtil.sendPost(url, map).execute(new DataCallBack<String>(this, String.class) {
            @Override
            public void onSuccess(String ret) {
                // The delete reply is parsed as the new history list, so the deleted row
                // disappears without a separate reload.
                showHistory(ret);
            }

            @Override
            public void onFailure(String error) {
                super.onFailure(error);
            }
        });
    }

    private void getHistory(){
        String url = String.format("%s/http/my?command=1&subcommand=4", "https://www.tutoring.example");
        url = super.appendCommonUrlPara(url);
        Map<String, Object> map = new HashMap<String, Object>();
        // Listing needs no parameters beyond the common URL ones, so the body map is empty.
        HttpUtil.sendPost(url, map).execute(new DataCallBack<String>(this, String.class) {
            @Override
            public void onSuccess(String ret) {
                showHistory(ret);
            }

            @Override
            public void onFailure(String error) {
                super.onFailure(error);
            }
        });
    }

    private void autoComplete(String keyword){
        String url = String.format("%s/http/search", "https://www.tutoring.example");
        url = super.appendCommonUrlPara(url);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("keyword", keyword);
        int flag = mReturnNewFormat ? 1 : 0;
        map.put("ReturnNewFormat", flag);
        // Pre-increment, so this request's number is the newest one and the callback compares
        // against it.
        final int seq = ++mAutoCompleteSeq;
        HttpUtil.sendPost(url, map).execute(new DataCallBack<String>(this, String.class) {
            @Override
            public void onSuccess(String ret) {
                // A newer request or a clear has bumped the counter, so this reply is out of date.
                if (seq != mAutoCompleteSeq) {
                    return;
                }
                showAutoCompleteData(ret);
            }

            @Override
            public void onFailure(String error) {
                super.onFailure(error);
            }
        });
    }

    private void showAutoCompleteData(String ret) {
        try {
            JSONObject jsononject = new JSONObject(ret);
            String resultId = jsononject.getString("resultId");
            // A resultId of "0" means success; any other value clears the suggestions and shows
            // the server's resultDesc as a tip.
            if (resultId.equalsIgnoreCase("0")) {
                JSONArray array = (JSONArray) jsononject.get("list");
                // Cleared before parsing, so a JSONException partway through leaves only the items
                // parsed so far.
                mAutoCompleteData.clear();

                for (int i = 0; i < array.length(); ++i) {
                    JSONObject jsonobject = (JSONObject) array.opt(i);
                    Integer type = jsonobject.getInt("type");
                    String name = jsonobject.getString("name");
                    String cond = jsonobject.getString("cond");
                    String desc = jsonobject.getString("desc");
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("type", type);
                    map.put("name", name);
                    map.put("desc", desc);
                    map.put("cond", cond);
                    mAutoCompleteData.add(map);
                }
            } else {
                mAutoCompleteData.clear();
                String resultDesc = jsononject.getString("resultDesc");
                super.showTip(resultDesc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached even after an error reply or a parse failure, so the list is shown, possibly
        // empty.
        listView.setAdapter(autoCompleteAdapter);
        listView.setVisibility(RelativeLayout.VISIBLE);
    }

    private void showHistory(String json) {
        try {
            JSONObject jsononject = new JSONObject(json);
            String resultId = jsononject.getString("resultId");
            if (resultId.equalsIgnoreCase("0")) {
                JSONArray array = (JSONArray) jsononject.get("list");
                // Same rules as showAutoCompleteData: on a non-zero resultId the list empties and
                // a tip shows; a parse error leaves the entries read before it.
                mHistoryData.clear();

                for (int i = 0; i < array.length(); ++i) {
                    JSONObject jsonobject = (JSONObject) array.opt(i);
                    String id = jsonobject.getString("threadId");
                    String term = jsonobject.getString("term");
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("name", term);
                    map.put("id", id);
                    mHistoryData.add(map);
                }
            } else {
                mHistoryData.clear();
                String resultDesc = jsononject.getString("resultDesc");
                super.showTip(resultDesc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        listViewHisotory.setAdapter(historyAdapter);
        listViewHisotory.setVisibility(RelativeLayout.VISIBLE);
    }

    /**
     * Reads mAutoCompleteData directly instead of holding its own copy, so getCount and getView
     * always reflect the latest refill.
     */
    public class AutoCompleteAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public AutoCompleteAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mAutoCompleteData.size();
        }

        public Object getItem(int arg0) {
            // Returns the position rather than the row's data; click handlers index
            // mAutoCompleteData themselves.
            return arg0;
        }

        public long getItemId(int arg0) {
            return arg0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null) {

                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.autocompleteitem, null);
                holder.itemname = (TextView) convertView.findViewById(R.id.itemname);
                holder.itemdesc = (TextView) convertView.findViewById(R.id.itemdesc);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.itemname.setText((String) mAutoCompleteData.get(position).get("name"));
            holder.itemdesc.setText((String) mAutoCompleteData.get(position).get("desc"));
            return convertView;
        }
    }

    public final class ViewHolder {
        public TextView itemname;
        public TextView itemdesc;
    }

    /**
     * Same pattern as AutoCompleteAdapter, backed by mHistoryData and showing only each entry's
     * name.
     */
    public class HisotoryAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public HisotoryAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mHistoryData.size();
        }

        public Object getItem(int arg0) {
            return arg0;
        }

        public long getItemId(int arg0) {
            return arg0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderHistory holder = null;
            if (convertView == null) {

                holder = new ViewHolderHistory();
                convertView = mInflater.inflate(R.layout.searchhistoryitem,
                        null);
                holder.itemname = (TextView) convertView
                        .findViewById(R.id.itemname);
                convertView.setTag(holder);

            } else {

                holder = (ViewHolderHistory) convertView.getTag();
            }

            holder.itemname.setText((String) mHistoryData.get(position).get(
                    "name"));

            return convertView;
        }
    }

    public final class ViewHolderHistory {
        public TextView itemname;
    }

    public static void main(String[] args){
    }

    /**
     * Returns true without calling super, so the default search UI is not launched from this
     * screen.
     */
    @Override
    public boolean onSearchRequested() {
        return true;
    }
}
