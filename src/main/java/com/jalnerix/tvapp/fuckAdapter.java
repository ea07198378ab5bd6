/*
 * Shows each map of a list as one text row: getView reuses or inflates the row and fills it with
 * text(), which subclasses such as the history and payments adapters override to pick the keys
 * shown.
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

/**
 * Adapter showing one line of text per item, its public_name.
 */
public class fuckAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<HashMap<String, String >> mItems = new ArrayList<HashMap<String, String>>();

    public fuckAdapter(Context c, ArrayList<HashMap<String, String>> catergoriesList){
        mContext = c;
        // The caller's list is kept itself, not copied, so getCount follows its current size.
        mItems =  catergoriesList;
    }

    /**
     * The line shown for an item.
     */
    String text(HashMap<String, String> item) {
        return item.get("public_name");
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
        View v = convertView;
        if(null == v){
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout's root must be a TextView, because the whole row is cast to one below.
            v = vi.inflate(R.layout.simple_list,null);
        }
        ((TextView) v).setText(text(mItems.get(position)));
        return v;
    }
}
