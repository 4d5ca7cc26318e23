package com.dianping.wed.fragment;

import com.dianping.base.web.ui.NovaZeusFragment;

/**
 * Web login page shown by LoginWebActivity: the sign-in page named by the "url" argument. When the
 * page has signed in it follows js://loginsuccess, and the screen closes with result 64033.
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

    @Override
    protected boolean handleUrl(String url) {
        if (url.startsWith("js://loginsuccess") && getActivity() != null) {
            getActivity().setResult(64033);
            getActivity().finish();
            return true;
        }
        return false;
    }
}
