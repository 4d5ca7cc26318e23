package com.dianping.wed.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;

import com.dianping.wed.AppTestCase;
import com.dianping.wed.R;
import com.dianping.wed.activity.LoginWebActivity;
import com.dianping.wed.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Third-party login: QQ / WeChat open the sign-in page in dpwed://loginweb; its 64033 result closes the login screen. */
public class ThirdLoginTest extends AppTestCase {

    @Test
    public void qqSignInPageClosesLoginScreen() throws Exception {
        Activity login = open("dpwed://login").get();
        login.findViewById(R.id.thirdlogin_qq).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        String url = server.url() + "/sns/thirdlogin.html?type=32";
        assertEquals("dpwed://loginweb", started.intent.getDataString());
        assertEquals(url, started.intent.getStringExtra("url"));

        Activity web = Robolectric.buildActivity(LoginWebActivity.class, new Intent(started.intent)).setup().get();
        WebView page = webView(web.getWindow().getDecorView());
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // the page's own link, followed as the web view would when the user confirms
        Matcher link = Pattern.compile("href=\"(js://[^\"]+)\"").matcher(LoginTest.http("/sns/thirdlogin.html?type=32"));
        assertTrue(link.find());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1)));
        assertTrue(web.isFinishing());
        assertEquals(64033, shadowOf(web).getResultCode());

        shadowOf(login).receiveResult(started.intent, shadowOf(web).getResultCode(), null);
        assertTrue(login.isFinishing());
        assertEquals(64033, shadowOf(login).getResultCode());
    }

    @Test
    public void mineTabWechatOpensSignInPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("mine");
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.thirdlogin_wechat).performClick();
        Intent intent = nextStarted();
        assertEquals("dpwed://loginweb", intent.getDataString());
        assertEquals(server.url() + "/sns/thirdlogin.html?type=64", intent.getStringExtra("url"));
    }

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
