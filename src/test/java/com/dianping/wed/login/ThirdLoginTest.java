package com.dianping.wed.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;

import com.dianping.accountservice.AccountService;
import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.wed.AppTestCase;
import com.dianping.wed.R;
import com.dianping.wed.activity.LoginWebActivity;
import com.dianping.wed.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Third-party login: QQ / 微信 open the sign-in page in dpwed://loginweb; its success link signs the account in. */
public class ThirdLoginTest extends AppTestCase {

    static AccountService account() {
        return DPApplication.instance().accountService();
    }

    /** The 确认授权 link of the server's sign-in page at url. */
    static String link(String url) throws Exception {
        Matcher link = Pattern.compile("href=\"(js://[^\"]+)\"").matcher(LoginTest.http(url.substring(server.url().length())));
        assertTrue(link.find());
        return link.group(1).replace("&amp;", "&");
    }

    /** Opens the started sign-in page and follows link in it, as the web view does when the user confirms. */
    static Activity follow(Intent started, String link) {
        // Builds the web screen from a copy of the intent, so the caller's intent stays unchanged
        // for later calls.
        Activity web = Robolectric.buildActivity(LoginWebActivity.class, new Intent(started)).setup().get();
        WebView page = webView(web.getWindow().getDecorView());
        // The page first loads the URL passed as the "url" extra.
        assertEquals(started.getStringExtra("url"), shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        settle();
        return web;
    }

    @Test
    public void qqSignInStoresTheAccountAndClosesLoginScreen() throws Exception {
        Activity login = open("dpwed://login").get();
        login.findViewById(R.id.thirdlogin_qq).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        // The QQ button's sign-in page carries type=32; WeChat's below carries type=64.
        String url = server.url() + "/sns/thirdlogin.html?type=32";
        assertEquals("dpwed://loginweb", started.intent.getDataString());
        assertEquals(url, started.intent.getStringExtra("url"));

        // a token the server refuses: nothing is stored, the page stays and shows the server's message
        Activity web = follow(started.intent, "js://loginsuccess?token=gone&newtoken=gone");
        // The server's refusal message is shown as a toast.
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(web.isFinishing());
        assertNull(account().profile());

        // Fetches a link that the server accepts.
        String link = link(url);
        web = follow(started.intent, link);
        assertTrue(web.isFinishing());
        assertEquals(64033, shadowOf(web).getResultCode());
        DPObject profile = account().profile();
        assertTrue(profile.getString("NickName"), profile.getString("NickName").startsWith("QQ用户"));
        // The stored token is the one from the link's query.
        assertEquals(Uri.parse(link).getQueryParameter("token"), profile.getString("Token"));
        // Feeds the web screen's result back to login, which then finishes with the same code.
        shadowOf(login).receiveResult(started.intent, 64033, null);
        assertTrue(login.isFinishing());
        assertEquals(64033, shadowOf(login).getResultCode());

        // the next QQ sign-in is the same account
        account().logout();
        // A fresh confirm link after logout signs in as the same UserID.
        follow(started.intent, link(url));
        assertEquals(profile.getInt("UserID"), account().id());
    }

    @Test
    public void mineTabWechatSignInShowsTheAccount() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("mine");
        settle();
        main.get().findViewById(R.id.thirdlogin_wechat).performClick();
        // The mine tab starts the web screen with startActivity, not for a result, so nextStarted
        // finds it.
        Intent intent = nextStarted();
        assertEquals("dpwed://loginweb", intent.getDataString());
        assertEquals(server.url() + "/sns/thirdlogin.html?type=64", intent.getStringExtra("url"));
        // Main is paused while the web screen is in front, and resumed after it finishes.
        main.pause();
        assertTrue(follow(intent, link(intent.getStringExtra("url"))).isFinishing());
        // Resuming main refreshes the mine tab with the new account.
        main.resume();
        settle();

        String nick = account().profile().getString("NickName");
        assertTrue(nick, nick.startsWith("微信用户"));
        assertTrue(texts(main.get().getSupportFragmentManager().findFragmentByTag("mine").getView()).contains(nick));
        assertTrue(texts(open("dpwed://setting").get().getWindow().getDecorView()).contains("退出登录"));
    }

    /**
     * Depth-first search: children are searched before the view itself, and the first WebView
     * found is returned, or null if there is none.
     */
    private static WebView webView(View v) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return v instanceof WebView ? (WebView) v : null;
    }
}
