package com.dianping.wed.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dianping.app.DPApplication;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.wed.AppTestCase;
import com.dianping.wed.R;
import com.dianping.wed.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.util.List;

/** 我的: the login agent while logged out, the account's header and rows while logged in. */
public class MineTest extends AppTestCase {

    ActivityController<MainActivity> controller;

    View page() {
        return controller.get().getSupportFragmentManager().findFragmentByTag("mine").getView();
    }

    void showMine() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        Kit.tap(controller.get().findViewById(android.R.id.tabs), "我的");
    }

    /** Taps the view with that id and returns the link the app opened. */
    String follow(int id) {
        page().findViewById(id).performClick();
        return Kit.opened();
    }

    static WebView webView(View v) {
        for (int i = 0; !(v instanceof WebView) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return v instanceof WebView ? (WebView) v : null;
    }

    /** The third-party button opens the web login page on the server's sign-in page of that type. */
    void thirdParty(int button, int type) throws Exception {
        page().findViewById(button).performClick();
        Intent intent = nextStarted();
        assertEquals("dpwed://loginweb", intent.getDataString());
        String url = server.url() + "/sns/thirdlogin.html?type=" + type;
        assertEquals(url, intent.getStringExtra("url"));
        Activity web = Kit.launch(intent).get();
        assertEquals(url, shadowOf(webView(web.getWindow().getDecorView())).getLastLoadedUrl());
    }

    @Test
    public void loggedOutButtons() throws Exception {
        showMine();
        assertEquals("dpwed://login", follow(R.id.dpwed_mine_login_login));
        assertEquals("dpwed://signup", follow(R.id.dpwed_mine_login_register));
        assertEquals("dpwed://setting", follow(R.id.dpwed_mine_login_setting));
        thirdParty(R.id.thirdlogin_qq, 32);
        thirdParty(R.id.thirdlogin_wechat, 64);
    }

    @Test
    public void loggedInHeaderRowsThenLogout() throws Exception {
        showMine();
        String phone = "13900001206";
        page().findViewById(R.id.dpwed_mine_login_login).performClick();
        controller.pause();
        Activity login = Kit.launch(nextStarted()).get();
        logInOn(login, phone);
        // the wedding date, as set earlier on the server for this account
        DPApplication.instance().mapiService().execSync(BasicMApiRequest.mapiGet("http://m.api.dianping.com/dpwed/"
                + "getwedmarriage.bin?type=1&weddate=" + LocalDate.now().plusDays(100), CacheType.DISABLED));
        controller.resume();
        settle();

        assertTrue(texts(page()).containsAll(List.of("新人1206", "距离婚礼还有100天", "我的订单", "我的收藏", "团购券", "优惠券")));
        assertEquals("120x120", Kit.picture(page().findViewById(R.id.dpwed_mine_head)));
        assertEquals(controller.get().getResources().getColor(R.color.dpwed_common_bg_color),
                ((ColorDrawable) page().getBackground()).getColor());
        assertEquals("dpwed://personal", follow(R.id.dpwed_mine_edit_layout));
        assertEquals("dpwed://web?url=http://m.dianping.com/wedding/order/mylist?token=*", follow(R.id.dpwed_mine_layout_orders));
        assertEquals("dpwed://myfavorite", follow(R.id.dpwed_mine_layout_favorite));
        assertEquals("dpwed://web?url=http://m.wedapp.example/wedding/chat/ucontacts?token=!", follow(R.id.dpwed_button_message));
        assertEquals("dpwed://web?url=http://m.dianping.com/tuan/receiptlist", follow(R.id.dpwed_mine_layout_tuan));
        assertEquals("dpwed://web?url=http://m.dianping.com/tuan/couponlist", follow(R.id.dpwed_mine_layout_quan));

        // settings: log out, and 我的 shows the login agent again
        page().findViewById(R.id.dpwed_button_setting).performClick();
        controller.pause();
        Activity settings = Kit.launch(nextStarted()).get();
        settings.findViewById(R.id.dpwed_setting_agent_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        controller.resume();
        settle();
        assertTrue(texts(page()).containsAll(List.of("注册", "登录", "QQ", "微信")));
    }
}
