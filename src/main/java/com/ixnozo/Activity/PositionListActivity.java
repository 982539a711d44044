/*
 * Lets the user pick a teacher position from a list fetched from the server and saves the choice
 * to shared preferences. On create it reads the previously saved position id, then requests the
 * list. The response text reaches doShowData, which parses it into mData and binds MyAdapter. The
 * adapter and the click handler both index mData by row position, so the row shown and the row
 * saved match. Tapping a row writes its id and name to the SETTINGInfos preferences and closes the
 * activity, so the next opening highlights that row.
 */
package com.ixnozo.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnozo.common.Define;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PositionListActivity extends FragmentActivityBase {
    /**
     * Reads mData directly, so mData only has to exist when the list asks for rows, not when the
     * adapter is constructed.
     */
    MyAdapter adapter;
    /**
     * Position id saved earlier, or "0" when none is stored; compared with each row's id to choose
     * the highlight.
     */
    private String m_Selected;
    /**
     * One map per row, in server order, with keys itemcode (position id) and itemvalue (display
     * name).
     */
    private List<Map<String, Object>> mData;

    public PositionListActivity() {
        super();
    }

    @Override
    public void retry() {
        // Repeats the same request that onCreate makes.
        getContent();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.positionlist);

        // Must run before any row is drawn, because getView calls equals on m_Selected and would
        // throw on null.
        loadSetting();

        setTitle(R.string.selectteacherposition);

        adapter = new MyAdapter(this);
        mData = new ArrayList<Map<String, Object>>();
        getContent();
    }

    private void loadSetting() {
        SharedPreferences preference = getSharedPreferences(
                "SETTINGInfos", Context.MODE_PRIVATE);
        m_Selected = preference.getString("positionId", "0");
    }

    private void getContent() {
        String url = String.format("%s/http/positionlist", "https://www.tutoring-site.example");
        // Adds the base class's shared query parameters before the request is handed to
        // doGetContent along with the list view's id.
        url = appendCommonUrlPara(url);
        super.doGetContent(PositionListActivity.this, url, R.id.positionlist, "PositionList");
    }

    @Override
    protected void doShowData(String result) {
        try {
            JSONObject jsonobject = new JSONObject(result);
            // Expects a top-level object whose list array holds objects with positionId and
            // positionName strings.
            JSONArray jsonArray = (JSONArray) jsonobject.get("list");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject Obj = (JSONObject) jsonArray.opt(i);

                String itemcode = Obj.getString("positionId");
                String itemvalue = Obj.getString("positionName");

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("itemcode", itemcode);
                map.put("itemvalue", itemvalue);
                mData.add(map);
            }
        } catch (JSONException e) {
            // On a JSON error, rows parsed before the bad item stay in mData, and the list below
            // is still bound and shown.
            e.printStackTrace();
        }

        ListView listView = (ListView) findViewById(R.id.positionlist);
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position,
                                    long id) {

                // position is the tapped row's index, which is also its index in mData because
                // getView reads the same list.
                String itemcode = (String) mData.get(position).get("itemcode");
                String itemvalue = (String) mData.get(position).get("itemvalue");

                SharedPreferences preference = PositionListActivity.this
                        .getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);

                // loadSetting reads positionId back on the next opening, which is how the
                // highlight follows this choice.
                preference.edit().putString("positionId", itemcode).commit();
                preference.edit().putString("positionName", itemvalue).commit();

                PositionListActivity.this.finish();
            }
        });
    }

    /**
     * Caches the row's TextView in the row view's tag, so a reused row skips findViewById.
     */
    public final class ViewHolder {
        public TextView itemname;
    }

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
            // Returns the index itself, not the row map; the click handler reads mData instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A null convertView means there is no row to reuse, so one is inflated and given a
            // holder.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.positionitem, null);
                holder.itemname = (TextView) convertView
                        .findViewById(R.id.itemname);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.itemname.setText((String) mData.get(position).get("itemvalue"));

            String itemcode = (String) mData.get(position).get("itemcode");

            // Highlight the currently saved position
            if (m_Selected.equals(itemcode)) {
                // The else branch is needed because a reused row keeps its old color, so a
                // highlighted row reused for another position would stay highlighted. For example,
                // m_Selected "3" highlights only the row whose positionId is "3".
                convertView.setBackgroundColor(Define.SELECTED_ITEM_COLOR);
            } else {
                convertView.setBackgroundColor(Color.WHITE);
            }

            return convertView;
        }

    }

    public static void main(String[] args) {

    }

}
