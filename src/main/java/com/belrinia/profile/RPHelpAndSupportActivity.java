package com.belrinia.profile;

import android.os.Bundle;

import com.belrinia.R;
import com.belrinia.WebViewActivity;

/**
 * Help and support: the FAQ page, whose address the profile screen passes under
 * WebViewActivity.URL, under a "Help & Support" title.
 */
public class RPHelpAndSupportActivity extends WebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.help_and_support);
    }
}
