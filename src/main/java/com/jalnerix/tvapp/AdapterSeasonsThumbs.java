package com.jalnerix.tvapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter showing each season of a series as "Season N" with its image.
 */
public class AdapterSeasonsThumbs extends AdapterMovThumbs {

    public AdapterSeasonsThumbs(Context c, ArrayList<HashMap<String, String>> catergoriesList){
        super(c, catergoriesList);
    }

    @Override
    String title(HashMap<String, String> item) {
        return "Season " + item.get("serie_season");
    }

    /**
     * For example, serie_code "abc" season 2 gives kimageEntryPoint + "series/thumbs/abc/season_2.jpg".
     */
    @Override
    String thumbUrl(HashMap<String, String> item) {
        return HomeActivity.kimageEntryPoint + "series/thumbs/" + item.get("serie_code") + "/season_" + item.get("serie_season") + ".jpg";
    }
}
