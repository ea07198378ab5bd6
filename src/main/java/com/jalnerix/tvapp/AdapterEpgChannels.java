/*
 * Builds the channel column of a programme guide, one row per map with the channel's zap number
 * and its icon. The icon address is built from "channel_code" under tv/png, logged, and loaded
 * through the adapter's own ImageLoader.
 */
package com.jalnerix.tvapp;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterEpgChannels extends BaseAdapter {
    private Context mContext;
    private ArrayList<HashMap<String, String >> mItems = new ArrayList<HashMap<String, String>>();
    public ImageLoader imageLoader;

    /**
     * Holds the caller's list itself, so later edits appear after notifyDataSetChanged.
     */
    public AdapterEpgChannels(Context c, ArrayList<HashMap<String, String>> catergoriesList){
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
        // Inflates epg_channel only when no recycled row is given; the text and the image are
        // refilled every time.
        View v = convertView;
        if(null == v){
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.epg_channel,null);
        }
        ImageView chImg = v.findViewById(R.id.imgThumb);
        TextView zapTxt = v.findViewById(R.id.txtZap);
        // The zap number is already stored as text under "zap_number_string" and is shown
        // unchanged.
        zapTxt.setText(mItems.get(position).get("zap_number_string"));
        String chImgUrlStr = HomeActivity.kimageEntryPoint + "tv/png/" + mItems.get(position).get("channel_code") + ".png";
        // Each bind logs the built address under the tag "icon", so scrolling writes one line per
        // row shown.
        Log.d("icon",chImgUrlStr);
        imageLoader.DisplayImage(chImgUrlStr, chImg);
        return v;
    }
}
