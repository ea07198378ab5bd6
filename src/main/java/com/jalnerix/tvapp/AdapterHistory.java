package com.jalnerix.tvapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the account's history, showing date, description and amount of each item.
 */
public class AdapterHistory extends fuckAdapter {

    public AdapterHistory(Context c, ArrayList<HashMap<String, String>> catergoriesList){
        super(c, catergoriesList);
    }

    @Override
    String text(HashMap<String, String> item) {
        return item.get("itemdate") + "   " + item.get("description") + "   " + item.get("amount");
    }
}
