/*
 * Shows a web page whose address and header title arrive as the intent extras "webURL" and
 * "title", with JavaScript enabled for the page. The header falls back to an empty title when
 * "title" is absent.
 */
package com.fenroza.app.common.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenroza.app.LocationHeaderActivity;
import com.rove.travel.app.R;

public class WebViewActivity extends LocationHeaderActivity {

    String webUrl;
    String pageTitle = "";

    Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            if(bundle.containsKey("webURL")){
                webUrl = bundle.getString("webURL");
            }

            if(bundle.containsKey("title")){
                pageTitle = bundle.getString("title");
            }
        }

        if(webUrl == null){
            finish();
        }

        activityContext = this;

        WebView webView = (WebView) findViewById(R.id.webView);
        // JavaScript is off by default in a WebView, so pages that rely on scripts need this
        // setting.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(webUrl);

        TextView headerTextView = (TextView) findViewById(R.id.headerTextView);
        headerTextView.setText(pageTitle);

        View backButton = findViewById(R.id.back_button);
        // The layout may have no back button, so the listener is attached only when the view
        // exists.
        if(backButton != null){
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goBack();
                }
            });
        }
    }
}
