package com.belrinia;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Shows the page whose address comes under the URL extra. Links open inside the same view, and
 * back steps through the visited pages before it closes the screen.
 */
public class WebViewActivity extends AppCompatActivity {

    /**
     * Intent extra key for the address to show.
     */
    public static final String URL = "url";

    private Toolbar toolbar;
    private WebView wv_webView;
    private ProgressBar pb_loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        initUI();
        setUpListeners();
        String url = getIntent().getStringExtra(URL);
        if (url != null) {
            wv_webView.loadUrl(url);
        }
    }

    private void initUI() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        wv_webView = (WebView) findViewById(R.id.wv_web_view);
    }

    private void setUpListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
            }
        });
        wv_webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pb_loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pb_loading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (wv_webView.canGoBack()) {
            wv_webView.goBack();
        } else {
            finish();
            overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
        }
    }
}
