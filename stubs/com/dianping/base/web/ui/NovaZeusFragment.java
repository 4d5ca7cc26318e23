/** Stand-in for the framework's web page fragment: a WebView loading the "url" argument (stubs/, not the real framework). */
package com.dianping.base.web.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * http(s) links stay in the page; other links go to handleUrl, and when it does not take them
 * (dpwed://...) they are opened as ACTION_VIEW intents.
 * The page title becomes the activity's title.
 */
public class NovaZeusFragment extends Fragment {

    /** The page's WebView, made in onCreateView. */
    protected WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }
                if (handleUrl(url)) {
                    return true;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // no screen for that link
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (getActivity() != null) {
                    getActivity().setTitle(title);
                }
            }
        });
        String url = getArguments() == null ? null : getArguments().getString("url");
        if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }

    /** A non-http link the page followed (e.g. its js:// calls); true when this page handled it. */
    protected boolean handleUrl(String url) {
        return false;
    }
}
