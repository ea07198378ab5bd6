/*
 * Supplies a channel row per map in the given list, showing "channel_name" as the title and an
 * icon built from "channel_code". The icon is loaded with Picasso, and a loading drawable is shown
 * until it arrives.
 */
package com.jalnerix.tvapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterChannelIconHome extends BaseAdapter {
    private Context mContext;
    private ArrayList<HashMap<String, String >> mItems = new ArrayList<HashMap<String, String>>();

    /**
     * Stores the caller's list directly, so edits to it appear after notifyDataSetChanged.
     */
    public AdapterChannelIconHome(Context c, ArrayList<HashMap<String, String>> catergoriesList){
        mContext = c;
        mItems =  catergoriesList;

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
        // Reuses the recycled row when given and inflates channels_list_home only when convertView
        // is null.
        View v = convertView;
        if(null == v){
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.channels_list_home,null);
        }
        ImageView imageTitle = v.findViewById(R.id.icon_image);
        TextView txtTitle = v.findViewById(R.id.txt_title);
        // For code "abc" the address is kimageEntryPoint + "tv/png/abc.png".
        String thumbUrl = HomeActivity.kimageEntryPoint + "tv/png/" + mItems.get(position).get("channel_code") + ".png";
        txtTitle.setText(mItems.get(position).get("channel_name"));
        // Picasso cancels any earlier request aimed at the same ImageView, so a recycled row does
        // not end up with an older icon.
        Picasso.with(mContext).load(thumbUrl).placeholder(R.drawable.loading).into(imageTitle);
        return v;
    }
}
