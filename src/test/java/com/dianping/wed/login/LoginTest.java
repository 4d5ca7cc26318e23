/*
 * Exercises the SMS-code login screen through its views: typing a phone, asking for a code, typing
 * the code the server recorded, and pressing login. The tests then check the toasts, the stored
 * profile, the activity result and any goto link that is started next. Other cases cover the
 * country code taken from web storage, the sign-up and password-login screens that close login on
 * success, and the canceled flag left when leaving without logging in. The static helpers type,
 * http and signUpAtServer are shared by the other login tests.
 */
package com.dianping.wed.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.dianping.app.DPApplication;
import com.dianping.wed.AppTestCase;
import com.dianping.wed.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Login by SMS code (dpwed://login), the links it leaves by, and leaving it without logging in. */
public class LoginTest extends AppTestCase {

    @Test
    public void loginBySmsCodeStoresAccountAndOpensGoto() {
        // The goto parameter names a link that the screen starts after a successful login.
        Activity a = open("dpwed://login?goto=dpwed://setting").get();
        Button code = a.findViewById(R.id.dpwed_button_code);
        type(a, R.id.dpwed_edit_login_phone, "13802130001");
        code.performClick();
        settle();
        assertFalse(code.isEnabled());
        // After a code is sent, the button is disabled and counts down from 60 s.
        assertEquals("60秒后重试", code.getText().toString());
        // Advances the looper clock by 60 s so the whole countdown runs at once and the button
        // returns to its idle text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(code.isEnabled());
        assertEquals("获取验证码", code.getText().toString());
        type(a, R.id.dpwed_edit_login_code, server.smsCode("13802130001"));
        a.findViewById(R.id.dpwed_button_login).performClick();
        settle();

        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("13802130001", DPApplication.instance().accountService().profile().getString("GrouponPhone"));
        assertTrue(a.isFinishing());
        // A successful SMS login finishes with result code 64033, not RESULT_OK.
        assertEquals(64033, shadowOf(a).getResultCode());
        // The goto link from the opening URL is the next activity started.
        assertEquals("dpwed://setting", nextStarted().getDataString());
    }

    @Test
    public void codeRulesCountryCodeAndWrongCode() {
        // the country code comes from the web page's storage and reaches the server without "+"
        DPApplication.instance().getSharedPreferences("jsbridge_storage", Context.MODE_PRIVATE).edit()
                .putString("account:countryCode", "{\"code\":\"852\"}").commit();
        Activity a = open("dpwed://login").get();
        // The stored value is a JSON string whose code 852 is shown with a leading "+".
        assertEquals("+852", ((TextView) a.findViewById(R.id.dpwed_country_code_view)).getText().toString());
        Button login = a.findViewById(R.id.dpwed_button_login);
        type(a, R.id.dpwed_edit_login_phone, "13802130002");
        type(a, R.id.dpwed_edit_login_code, "123");
        // Login stays disabled with this three-digit code typed before any code has been asked
        // for.
        assertFalse(login.isEnabled());
        a.findViewById(R.id.dpwed_button_code).performClick();
        settle();
        assertEquals("获取验证码成功", ShadowToast.getTextOfLatestToast());
        // Clearing the code disables login again, even after a code was sent.
        type(a, R.id.dpwed_edit_login_code, "");
        assertFalse(login.isEnabled());

        type(a, R.id.dpwed_edit_login_code, "wrong");
        login.performClick();
        settle();
        // A wrong code is refused by the server, and its message comes back as the toast.
        assertEquals("验证码错误，请重新输入", ShadowToast.getTextOfLatestToast());
        type(a, R.id.dpwed_edit_login_code, server.smsCode("13802130002"));
        login.performClick();
        settle();
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(64033, shadowOf(a).getResultCode());
    }

    @Test
    public void signupAndPasswordLoginResultsCloseLogin() {
        Activity a = open("dpwed://login").get();
        // The sign-up entry is found by its "register" tag, not by id.
        a.getWindow().getDecorView().findViewWithTag("register").performClick();
        okResultCloses(a, "dpwed://signup");
        a = open("dpwed://login").get();
        // The text1 view opens the password login screen.
        a.findViewById(R.id.text1).performClick();
        okResultCloses(a, "dpwed://logindp");
    }

    /**
     * Takes the screen started for a result, checks its link, and feeds RESULT_OK back. Login must
     * then finish, still reporting 64033 to its own caller.
     */
    private static void okResultCloses(Activity a, String link) {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(link, started.intent.getDataString());
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
        assertEquals(64033, shadowOf(a).getResultCode());
    }

    @Test
    public void leavingWithoutLoginCancelsUnlessFromNative() {
        // Opened from native code, backing out leaves no cancel flag in the account prefs.
        open("dpwed://login?isFromNative=true").get().onBackPressed();
        assertFalse(accountPrefs().getBoolean("loginCanceled", false));
        Activity a = open("dpwed://login").get();
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // A plain login screen records loginCanceled when the user backs out.
        assertTrue(accountPrefs().getBoolean("loginCanceled", false));
    }

    static android.content.SharedPreferences accountPrefs() {
        return DPApplication.instance().getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    /**
     * Sets the text directly, so the screen's text watchers run as they would when typing.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** GET from the server stand-in (answer text, also for refusals). */
    static String http(String pathAndQuery) throws Exception {
        // The path is appended to the server's base URL, so it must begin with "/".
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + pathAndQuery).openConnection();
        // Status 400 and above is read from the error stream, so a refusal's body text is returned
        // instead of thrown.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** An account with a password, made at the server as a sign-up would. */
    static void signUpAtServer(String phone, String password) throws Exception {
        // Phone and password go into the query unencoded, so they must not contain characters such
        // as "&" or spaces.
        http("/dpwed/wedsendverificationcode.bin?type=2&phonenum=" + phone);
        // The code is read back from the server, so sign-up succeeds without any screen.
        http("/dpwed/wedsignup.bin?user=" + phone + "&psw=" + password + "&code=" + server.smsCode(phone));
    }
}
