/*
 * Follows a logged-in user from the main screen's mine tab to the settings screen and out again.
 * The account is put straight into the account service from the server's profile. The logout
 * dialog is first dismissed with the negative button, which changes nothing, and then confirmed,
 * which clears the profile and the wedding account message and finishes settings. Bringing the
 * main screen back to the front must then show the third-party login buttons again.
 */
package com.dianping.wed.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TabHost;

import com.dianping.accountservice.AccountService;
import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.DataServices;
import com.dianping.wed.AppTestCase;
import com.dianping.wed.R;
import com.dianping.wed.activity.MainActivity;
import com.dianping.wed.app.NovaWedApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Logout from settings (dpwed://setting), as the mine tab and the main screen see it. */
public class LogoutTest extends AppTestCase {

    @Test
    public void logoutClearsAccountAndMineTabShowsLoginAgain() throws Exception {
        LoginTest.signUpAtServer("13802130031", "secret3");
        AccountService account = DPApplication.instance().accountService();
        // Stores the server's profile directly, skipping the login screens.
        account.update(new DPObject(server.profile("13802130031")));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("mine");
        settle();
        // While logged in, the mine tab has no WeChat login button.
        assertNull(main.get().findViewById(R.id.thirdlogin_wechat));
        assertEquals("设置婚期", ((NovaWedApplication) DPApplication.instance()).getWedAccountService().message());
        // Main is paused and stopped, as it would be behind the settings screen, and restarted at
        // the end.
        main.pause().stop();

        Activity settings = open("dpwed://setting").get();
        settings.findViewById(R.id.dpwed_setting_agent_logout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认退出该账号吗？", shadowOf(dialog).getMessage().toString());
        // The negative button cancels: the profile stays and settings stays open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the dialog's click handlers, which are posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(account.profile());
        assertFalse(settings.isFinishing());

        settings.findViewById(R.id.dpwed_setting_agent_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(account.profile());
        // No request is left pending after logout.
        assertEquals(0, DataServices.pending()); // no chat entrance request for a logged-out user
        assertTrue(settings.isFinishing());
        assertEquals("", ((NovaWedApplication) DPApplication.instance()).getWedAccountService().message());

        // Bringing main back to the front makes the mine tab rebuild for the logged-out state, so
        // the WeChat button appears again.
        main.restart().start().resume();
        settle();
        assertNotNull(main.get().findViewById(R.id.thirdlogin_wechat));
    }
}
