/*
 * Supplies one channel icon row per map in the given list, reading each row's image address from
 * its "channel_code" entry. Images are loaded through the adapter's own ImageLoader from the
 * channels_icons folder.
 */
package com.jalnerix.tvapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterChannelIcon extends BaseAdapter {
    private Context mContext;
    private ArrayList<HashMap<String, String >> mItems = new ArrayList<HashMap<String, String>>();
    public ImageLoader imageLoader;

    /**
     * Keeps the caller's list itself rather than a copy, so changes to it appear after
     * notifyDataSetChanged.
     */
    public AdapterChannelIcon(Context c, ArrayList<HashMap<String, String>> catergoriesList){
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
        // A recycled row is reused when given, and a new one is inflated only when convertView is
        // null; the image is set again in either case. For code "abc" the address is
        // kimageEntryPoint + "tv/channels_icons/abc.png".
        View v = convertView;
        if(null == v){
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.channels_list,null);
        }
        ImageView imageTitle = v.findViewById(R.id.imageView15);
        String thumbUrl = HomeActivity.kimageEntryPoint + "tv/channels_icons/" + mItems.get(position).get("channel_code") + ".png";
        imageLoader.DisplayImage(thumbUrl, imageTitle);
        return v;
    }
}
