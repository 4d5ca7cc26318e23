/*
 * Checks the account-and-password login screen. After a wrong password the server demands an image
 * code, and the screen shows the code field and blocks login until it is filled. Then the correct
 * password plus the code the server issued log the user in, store the profile, and close the
 * screen with RESULT_OK.
 */
package com.dianping.wed.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.dianping.app.DPApplication;
import com.dianping.wed.AppTestCase;
import com.dianping.wed.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Login by account and password with the image code (dpwed://logindp). */
public class LoginDpTest extends AppTestCase {

    @Test
    public void wrongPasswordBringsImageCodeThenLoginStoresAccount() throws Exception {
        // Makes the account and password at the server first, since this screen only logs in.
        LoginTest.signUpAtServer("13802130011", "secret1");
        Activity a = open("dpwed://logindp").get();
        View login = a.findViewById(R.id.dpwed_button_login);
        login.performClick();
        // Pressing login with both fields empty is refused locally with a toast.
        assertEquals("账号或密码不能为空", ShadowToast.getTextOfLatestToast());

        LoginTest.type(a, R.id.dpwed_edit_login_phone, "13802130011");
        // On this screen the login code field takes the password.
        LoginTest.type(a, R.id.dpwed_edit_login_code, "wrong1");
        login.performClick();
        settle();
        // The server issues an image code only after the failed attempt, so a non-null value shows
        // it now demands one.
        String code = server.imageCode();
        assertNotNull(code);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_verify_code).getVisibility());
        // Login stays disabled until the image code field is filled.
        assertFalse(login.isEnabled());
        // while the server wants a code, a screen opened now shows the image at once
        assertEquals(View.VISIBLE, open("dpwed://logindp").get().findViewById(R.id.layout_verify_code).getVisibility());

        LoginTest.type(a, R.id.dpwed_edit_login_code, "secret1");
        LoginTest.type(a, R.id.dpwed_edit_verify_code, code);
        login.performClick();
        settle();
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("13802130011", DPApplication.instance().accountService().profile().getString("GrouponPhone"));
        assertTrue(a.isFinishing());
        // This screen ends with RESULT_OK, unlike the SMS login screen's 64033.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
