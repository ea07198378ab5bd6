/*
 * Builds guide entries for one channel, one text line per map combining "start_time_human" with
 * "title_name_tha". A start time of "na" turns the row into a no-data notice.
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

public class AdapterEpgData extends BaseAdapter {
    private Context mContext;
    private ArrayList<HashMap<String, String >> mItems = new ArrayList<HashMap<String, String>>();
    public ImageLoader imageLoader;

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public AdapterEpgData(Context c, ArrayList<HashMap<String, String>> catergoriesList){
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
        // Inflates epg_data only when no recycled row is given, and then sets its text again.
        View v = convertView;
        if(null == v){
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.epg_data,null);
        }
        TextView dText = v.findViewById(R.id.txtData);
        String dTextStr;
        // "na" marks an entry with no guide data. Otherwise a start of "20:30" and a title of
        // "News" become "20:30: News".
        if(mItems.get(position).get("start_time_human").equals("na")){
            dTextStr = "No EPG Data Found";
        }else{
            dTextStr = mItems.get(position).get("start_time_human") + ": " + mItems.get(position).get("title_name_tha");
        }
        dText.setText(dTextStr);
        return v;
    }
}
