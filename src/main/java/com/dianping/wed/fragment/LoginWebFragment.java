package com.dianping.wed.fragment;

import com.dianping.base.web.ui.NovaZeusFragment;

/**
 * Web login page shown by LoginWebActivity: the sign-in page named by the "url" argument.
 */
public class LoginWebFragment extends NovaZeusFragment {

    /**
     * Loads url in the page. It also becomes the "url" argument, so a page built later opens it.
     */
    public void refresh(String url) {
        if (getArguments() != null) {
            getArguments().putString("url", url);
        }
        if (webView != null) {
            webView.loadUrl(url);
        }
    }
}
