package com.dianping.wed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.DataServices;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiDebugAgent;
import com.dianping.dataservice.mapi.MApiService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.mapi.MApiServer;

/**
 * Runs the app as the manifest starts it, against a server stand-in that each test class starts in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static MApiServer server;

    @Before
    public void pointAppAtServer() {
        if (server == null) {
            server = new MApiServer().start();
        }
        ((MApiDebugAgent) DPApplication.instance().getService("mapi_debug")).setSwitchDomain(server.url());
    }

    @After
    public void letRequestsSettle() {
        settle();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    /** Runs the main looper until every request has called back. */
    public static void settle() {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = DataServices.pending() == 0 ? quiet + 1 : 0;
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs the main looper until done holds, 10 s at most: for work that ends off the main thread. */
    public static boolean waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return done.getAsBoolean();
    }

    /** Logs in by SMS code on the server and puts the profile of user.bin into the account service. */
    public static DPObject login(String phone) {
        MApiService mapi = DPApplication.instance().mapiService();
        String api = "http://m.api.dianping.com";
        mapi.execSync(BasicMApiRequest.mapiGet(api + "/dpwed/wedsendverificationcode.bin?type=1&phonenum=" + phone,
                CacheType.DISABLED));
        DPObject tokens = (DPObject) mapi.execSync(BasicMApiRequest.mapiPost(api + "/dpwed/wedlogin.bin",
                "type", "1", "user", phone, "code", server.smsCode(phone))).result();
        DPObject profile = (DPObject) mapi.execSync(BasicMApiRequest.mapiGet(api + "/user.bin?token="
                + tokens.getString("Token"), CacheType.DISABLED)).result();
        DPApplication.instance().accountService().update(profile);
        return profile;
    }

    /** Logs in on an open SMS login screen as the user would: phone, 获取验证码, the code the server sent, 登录. */
    public static void logInOn(Activity login, String phone) {
        ((EditText) login.findViewById(R.id.dpwed_edit_login_phone)).setText(phone);
        login.findViewById(R.id.dpwed_button_code).performClick();
        settle();
        ((EditText) login.findViewById(R.id.dpwed_edit_login_code)).setText(server.smsCode(phone));
        login.findViewById(R.id.dpwed_button_login).performClick();
        settle();
    }

    /** Opens the activity that the manifest resolves for a dpwed:// link. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> open(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ResolveInfo info = DPApplication.instance().getPackageManager().resolveActivity(intent, 0);
        try {
            Class<T> c = (Class<T>) Class.forName(info.activityInfo.name);
            ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
            settle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The dpwed:// or other link of the next activity the app started. */
    public static Intent nextStarted() {
        return shadowOf(DPApplication.instance()).getNextStartedActivity();
    }

    /** Every visible text of a view tree, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
