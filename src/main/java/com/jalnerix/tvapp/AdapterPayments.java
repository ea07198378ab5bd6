package com.jalnerix.tvapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the account's payment methods, showing each payment_code.
 */
public class AdapterPayments extends fuckAdapter {

    public AdapterPayments(Context c, ArrayList<HashMap<String, String>> catergoriesList){
        super(c, catergoriesList);
    }

    @Override
    String text(HashMap<String, String> item) {
        return item.get("payment_code");
    }
}
