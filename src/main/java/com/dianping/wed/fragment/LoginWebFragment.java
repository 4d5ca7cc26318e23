package com.dianping.wed.fragment;

import android.net.Uri;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.base.app.NovaActivity;
import com.dianping.base.web.ui.NovaZeusFragment;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;

/**
 * Web login page shown by LoginWebActivity: the sign-in page named by the "url" argument. When the
 * page has signed in it follows js://loginsuccess?token=…&newtoken=…; the account of that token is
 * read (user.bin) and stored as after the SMS login, and the screen closes with result 64033.
 */
public class LoginWebFragment extends NovaZeusFragment implements RequestHandler<MApiRequest, MApiResponse> {

    MApiRequest userRequest;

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
            if (userRequest == null) {
                Uri uri = Uri.parse(url);
                userRequest = BasicMApiRequest.mapiGet("https://m.api.dianping.com/user.bin?token="
                        + Uri.encode(uri.getQueryParameter("token")) + "&newtoken=" + Uri.encode(uri.getQueryParameter("newtoken"))
                        + "&userid=0&refresh=true", CacheType.DISABLED);
                ((NovaActivity) getActivity()).mapiService().exec(userRequest, this);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        userRequest = null;
        if (getActivity() != null && resp.result() instanceof DPObject) {
            ((NovaActivity) getActivity()).accountService().update((DPObject) resp.result());
            getActivity().setResult(64033);
            getActivity().finish();
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        userRequest = null;
        if (getActivity() != null) {
            Toast.makeText(getActivity(), resp.message() != null ? resp.message().toString() : "登录失败，请重试",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
