package com.dianping.wed.settings;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.wed.AppTestCase;

import java.util.function.BooleanSupplier;

/** Login through the server stand-in and a bounded wait for work done off the main thread. */
abstract class ScreenSupport extends AppTestCase {

    /** SMS login requests against the server, then the profile handed to the account service. */
    static void login(String phone) {
        MApiService mapi = DPApplication.instance().mapiService();
        String api = "http://m.api.dianping.com";
        mapi.execSync(BasicMApiRequest.mapiGet(api + "/dpwed/wedsendverificationcode.bin?type=1&phonenum=" + phone,
                CacheType.DISABLED));
        DPObject tokens = (DPObject) mapi.execSync(BasicMApiRequest.mapiPost(api + "/dpwed/wedlogin.bin",
                "type", "1", "user", phone, "code", server.smsCode(phone))).result();
        DPObject profile = (DPObject) mapi.execSync(BasicMApiRequest.mapiGet(api + "/user.bin?token="
                + tokens.getString("Token"), CacheType.DISABLED)).result();
        DPApplication.instance().accountService().update(profile);
    }

    /** Runs the main looper until done holds (at most 10 s). */
    static boolean waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return done.getAsBoolean();
    }
}
