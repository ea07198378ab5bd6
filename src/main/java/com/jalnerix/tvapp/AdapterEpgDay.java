/*
 * Shows day choices for the guide, one row per map with two lines taken from its "row1" and "row2"
 * entries. The text is already prepared in the list and is shown as stored.
 */
package com.jalnerix.tvapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterEpgDay extends BaseAdapter {
    private Context mContext;
    private ArrayList<HashMap<String, String >> mItems = new ArrayList<HashMap<String, String>>();
    public ImageLoader imageLoader;

    /**
     * Keeps the caller's list itself, so edits to it appear after notifyDataSetChanged.
     */
    public AdapterEpgDay(Context c, ArrayList<HashMap<String, String>> catergoriesList){
        mContext = c;
        mItems =  catergoriesList;
        imageLoader = new ImageLoader(mContext);
    }
    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates epg_day only when convertView is null; a recycled row gets both lines
        // overwritten, so no old text remains.
        View v = convertView;
        if(null == v){
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.epg_day,null);
        }
        TextView row1 = v.findViewById(R.id.row1);
        TextView row2 = v.findViewById(R.id.row2);
        row1.setText(mItems.get(position).get("row1"));
        row2.setText(mItems.get(position).get("row2"));
        return v;
    }
}
