/*
 * Lists the account's packages through fuckAdapter, which builds the rows; only the text hook is
 * given here, and it reads each map's package_code.
 */
package com.jalnerix.tvapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the account's packages, showing each package_code.
 */
public class AdapterPackages extends fuckAdapter {

    public AdapterPackages(Context c, ArrayList<HashMap<String, String>> catergoriesList){
        super(c, catergoriesList);
    }

    @Override
    String text(HashMap<String, String> item) {
        return item.get("package_code");
    }
}
