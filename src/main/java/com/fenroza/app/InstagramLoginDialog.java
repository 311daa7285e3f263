package com.fenroza.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Instagram's sign-in page in a web view. When the page sends the browser to the redirect address,
 * the token in its fragment (response_type=token: #access_token=...) goes to the listener, or an
 * error when the page answers error=...; closing the dialog before that is a cancel.
 */
public class InstagramLoginDialog extends Dialog {

    public interface Listener {
        void onLoginSuccess(String token);

        void onLoginCancel();

        void onLoginError();
    }

    private final String authUrl;
    private final String redirectUri;
    private final Listener listener;
    private final WebView webView;
    private boolean answered;

    public InstagramLoginDialog(Context context, String authUrl, String redirectUri, Listener listener) {
        super(context);
        this.authUrl = authUrl;
        this.redirectUri = redirectUri;
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        });
        setContentView(webView);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!answered) {
                    InstagramLoginDialog.this.listener.onLoginCancel();
                }
            }
        });
    }

    @Override
    public void show() {
        answered = false;
        webView.loadUrl(authUrl);
        super.show();
    }

    /** True when url is the redirect, whose answer then goes to the listener. */
    public boolean handleUrl(String url) {
        if (url == null || !url.startsWith(redirectUri)) {
            return false;
        }
        answered = true;
        Uri uri = Uri.parse(url);
        String token = uri.getFragment() == null ? null
                : Uri.parse("?" + uri.getFragment()).getQueryParameter("access_token");
        dismiss();
        if (token != null && !token.isEmpty()) {
            listener.onLoginSuccess(token);
        } else {
            listener.onLoginError();
        }
        return true;
    }
}
