/*
 * Checks the sign-up screen's local refusals: no phone, and the user agreement unchecked. It then
 * goes through a full sign-up with the code the server recorded, which stores the new profile and
 * closes with RESULT_OK. A phone already registered at the server is refused when the code is
 * asked for, and the screen stays open with the button enabled.
 */
package com.dianping.wed.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.CheckBox;

import com.dianping.app.DPApplication;
import com.dianping.wed.AppTestCase;
import com.dianping.wed.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sign-up (dpwed://signup). */
public class SignupTest extends AppTestCase {

    @Test
    public void signupStoresNewAccount() {
        Activity a = open("dpwed://signup").get();
        Button code = a.findViewById(R.id.dpwed_button_code);
        // Without a phone, the check is made locally: a toast, and no code is issued at the
        // server.
        code.performClick();
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(server.smsCode("13802130021"));

        LoginTest.type(a, R.id.dpwed_edit_login_phone, "13802130021");
        code.performClick();
        settle();
        // A sent code starts the same 60 s countdown as on the login screen.
        assertEquals("60秒后重试", code.getText().toString());
        LoginTest.type(a, R.id.dpwed_edit_login_code, server.smsCode("13802130021"));
        LoginTest.type(a, R.id.dpwed_edit_login_psw, "secret2");
        ((CheckBox) a.findViewById(R.id.checkbox_principle)).setChecked(false);
        // With the agreement unchecked, sign-up is refused locally with a toast, so no settle is
        // needed.
        a.findViewById(R.id.dpwed_button_login).performClick();
        assertEquals("必须同意用户使用协议", ShadowToast.getTextOfLatestToast());
        ((CheckBox) a.findViewById(R.id.checkbox_principle)).setChecked(true);
        a.findViewById(R.id.dpwed_button_login).performClick();
        settle();

        assertEquals("13802130021", DPApplication.instance().accountService().profile().getString("GrouponPhone"));
        assertTrue(a.isFinishing());
        // Sign-up closes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void registeredPhoneIsRefused() throws Exception {
        // Registers the phone first so the code request below finds it taken.
        LoginTest.signUpAtServer("13802130022", "secret2");
        Activity a = open("dpwed://signup").get();
        Button code = a.findViewById(R.id.dpwed_button_code);
        LoginTest.type(a, R.id.dpwed_edit_login_phone, "13802130022");
        code.performClick();
        settle();
        assertEquals("该手机号已注册，请直接登录", ShadowToast.getTextOfLatestToast());
        // The refusal starts no countdown, so the code button stays enabled.
        assertTrue(code.isEnabled());
        assertFalse(a.isFinishing());
    }
}
