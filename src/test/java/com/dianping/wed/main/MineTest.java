/*
 * Checks the 我的 tab of MainActivity in both states. Logged out, the login, signup and setting
 * buttons open their dpwed links. Logged in through the launched login screen, the header shows
 * the nickname, avatar and days to the wedding, and each row opens its link. follow() clicks a
 * view by id and returns the link of the last started intent.
 */
package com.dianping.wed.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;

import com.dianping.app.DPApplication;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.wed.AppTestCase;
import com.dianping.wed.R;
import com.dianping.wed.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.util.List;

/** 我的: the login agent while logged out, the account's header and rows while logged in. */
public class MineTest extends AppTestCase {

    /**
     * Kept so the test can pause the main screen during login and resume it afterwards.
     */
    ActivityController<MainActivity> controller;

    View page() {
        return controller.get().getSupportFragmentManager().findFragmentByTag("mine").getView();
    }

    void showMine() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // The tab is picked by its label, after settle() has let the screen load.
        Kit.tap(controller.get().findViewById(android.R.id.tabs), "我的");
    }

    /** Taps the view with that id and returns the link the app opened. */
    String follow(int id) {
        page().findViewById(id).performClick();
        return Kit.opened();
    }

    @Test
    public void loggedOutButtons() {
        showMine();
        assertEquals("dpwed://login", follow(R.id.dpwed_mine_login_login));
        assertEquals("dpwed://signup", follow(R.id.dpwed_mine_login_register));
        assertEquals("dpwed://setting", follow(R.id.dpwed_mine_login_setting));
    }

    @Test
    public void loggedInHeaderAndRows() throws Exception {
        showMine();
        // The last four digits, 1206, reappear in the default nickname 新人1206 checked below.
        String phone = "13900001206";
        page().findViewById(R.id.dpwed_mine_login_login).performClick();
        // Paused while the login screen is in front, so the resume below refreshes the tab for the
        // logged-in account.
        controller.pause();
        Activity login = Kit.launch(nextStarted()).get();
        logInOn(login, phone);
        // the wedding date, as set earlier on the server for this account
        DPApplication.instance().mapiService().execSync(BasicMApiRequest.mapiGet("http://m.api.dianping.com/dpwed/"
                + "getwedmarriage.bin?type=1&weddate=" + LocalDate.now().plusDays(100), CacheType.DISABLED));
        // The resume comes after the wedding date is set, so the header can show both the account
        // and the date.
        controller.resume();
        settle();

        // The wedding date was set 100 days from today, so the header must count exactly 100.
        assertTrue(texts(page()).containsAll(List.of("新人1206", "距离婚礼还有100天", "我的订单", "我的收藏", "团购券", "优惠券")));
        assertEquals("120x120", Kit.picture(page().findViewById(R.id.dpwed_mine_head)));
        // Logged in, the page background is the common background color, compared as a
        // ColorDrawable's color.
        assertEquals(controller.get().getResources().getColor(R.color.dpwed_common_bg_color),
                ((ColorDrawable) page().getBackground()).getColor());
        assertEquals("dpwed://personal", follow(R.id.dpwed_mine_edit_layout));
        assertEquals("dpwed://web?url=http://m.dianping.com/wedding/order/mylist?token=*", follow(R.id.dpwed_mine_layout_orders));
        assertEquals("dpwed://myfavorite", follow(R.id.dpwed_mine_layout_favorite));
        // The message row opens the same encoded chat link as the title bar's message button.
        assertEquals("dpwed://web?url=" + Uri.encode("http://m.wedapp.example/wedding/chat/ucontacts?token=!"), follow(R.id.dpwed_button_message));
        assertEquals("dpwed://web?url=http://m.dianping.com/tuan/receiptlist", follow(R.id.dpwed_mine_layout_tuan));
        assertEquals("dpwed://web?url=http://m.dianping.com/tuan/couponlist", follow(R.id.dpwed_mine_layout_quan));
    }
}
