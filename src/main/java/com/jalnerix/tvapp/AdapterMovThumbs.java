/*
 * Feeds a grid with one row per movie map, each row showing the text from title() and the image
 * that the ImageLoader fetches from thumbUrl(). Subclasses change only those two hooks, so getView
 * is the same for movies and seasons.
 */
package com.jalnerix.tvapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter showing each movie's thumbnail with its name underneath.
 */
public class AdapterMovThumbs extends BaseAdapter {
    private Context mContext;
    private ArrayList<HashMap<String, String >> mItems = new ArrayList<HashMap<String, String>>();
    /**
     * One loader per adapter, but its memory cache is static, so an image already fetched by
     * another adapter shows at once.
     */
    public ImageLoader imageLoader;

    public AdapterMovThumbs(Context c, ArrayList<HashMap<String, String>> catergoriesList){
        mContext = c;
        // The caller's list is held, not copied, so its later changes show after
        // notifyDataSetChanged.
        mItems =  catergoriesList;
        imageLoader = new ImageLoader(mContext);
    }

    String title(HashMap<String, String> item) {
        return item.get("movie_name_en");
    }

    /**
     * For example, movie_code "abc" gives kimageEntryPoint + "vod/thumbs/abc.jpg", and
     * "xxx/thumbs/abc.jpg" for a private movie.
     */
    String thumbUrl(HashMap<String, String> item) {
        // The private flag is read from movie_youtubeid, which HomeActivity.loadMovies sets to
        // "xxx" on every item of the private catalogue.
        String section = "xxx".equals(item.get("movie_youtubeid")) ? "xxx" : "vod";
        return HomeActivity.kimageEntryPoint + section + "/thumbs/" + item.get("movie_code") + ".jpg";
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
        // A recycled row is reused as it is; both the text and the image are set again below, so
        // nothing from its earlier item stays.
        if(null == v){
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.channels_list_home,null);
        }
        ImageView imageTitle = v.findViewById(R.id.icon_image);
        TextView txtTitle = v.findViewById(R.id.txt_title);
        txtTitle.setText(title(mItems.get(position)));
        imageLoader.DisplayImage(thumbUrl(mItems.get(position)), imageTitle);
        return v;
    }
}
