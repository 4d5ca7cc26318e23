package com.dianping.wed.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;

import com.dianping.app.DPApplication;
import com.dianping.base.debug.DebugPanelActivity;
import com.dianping.base.debug.NetworkDiagnoseActivity;
import com.dianping.cache.DPCache;
import com.dianping.imagemanager.DPNetworkImageView;
import com.dianping.imagemanager.utils.downloadphoto.ImageMemoryCache;
import com.dianping.wed.AppTestCase;
import com.dianping.wed.R;
import com.dianping.wed.activity.FeedBackActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SettingsTest extends AppTestCase {

    /**
     * The same validity is given to put and to containsKey, so the check after clearing asks about
     * the very entry stored before it.
     */
    private static final long PERMANENT = DPNetworkImageView.CacheType.PERMANENT.getValidtime();

    @Test
    public void settingsRowsActOnALoggedInDebugBuild() {
        DPApplication app = DPApplication.instance();
        // The flag is set before the screen opens. The other test has neither this flag nor a
        // login, and it expects neither the debug panel row nor the logout row.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        login("13900000601");
        Activity settings = open("dpwed://setting").get();
        // Eight texts in screen order: the title, the switch row with its state text 关, then the
        // action rows. The last two appear only in this debuggable, logged-in case.
        assertEquals(Arrays.asList("设置", "省流量", "关", "清除缓存", "诊断网络", "吐槽一下", "调试面板", "退出登录"),
                texts(settings.getWindow().getDecorView()));
        assertEquals(NetworkDiagnoseActivity.class.getName(), clickOpens(settings, R.id.dpwed_setting_item_network));
        // The diagnose link is opened directly, because clickOpens only resolves the started
        // intent and never launches it.
        assertEquals(Arrays.asList("网络诊断", "网络已连接"), texts(open("dpwed://networkdiagnose").get().getWindow().getDecorView()));
        assertEquals(FeedBackActivity.class.getName(), clickOpens(settings, R.id.dpwed_setting_item_feedback));
        assertEquals(DebugPanelActivity.class.getName(), clickOpens(settings, R.id.dpwed_setting_item_debug));

        // Starting from no stored value, one click stores "1" under picSwitch in wedsetting. The
        // release test starts from "1" and gets "0", so the click toggles the value.
        settings.findViewById(R.id.dpwed_togglebutton_setting_item).performClick();
        assertEquals("1", app.getSharedPreferences("wedsetting", 0).getString("picSwitch", null));

        // Fills both the disk cache and the in-memory image cache, so that clearing can be seen to
        // empty each of them.
        DPCache.getInstance().put("k", "t", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), PERMANENT, false);
        ImageMemoryCache.getInstance().put("m", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        settings.findViewById(R.id.dpwed_setting_item_clearcache).performClick();
        // The progress dialog is shown first and clearing completes later. The toast is therefore
        // polled with waitFor before the dialog state and both caches are checked.
        assertEquals("正在清除...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertTrue(waitFor(() -> "清除成功".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(DPCache.getInstance().containsKey("k", "t", PERMANENT));
        assertNull(ImageMemoryCache.getInstance().get("m"));
    }

    @Test
    public void loggedOutReleaseBuildHidesLogoutAndDebugAndShowsSavedSwitch() {
        DPApplication app = DPApplication.instance();
        // Stored before the screen opens, so the switch row starts in its 开 state instead of 关.
        app.getSharedPreferences("wedsetting", 0).edit().putString("picSwitch", "1").commit();
        Activity settings = open("dpwed://setting").get();
        assertEquals(Arrays.asList("设置", "省流量", "开", "清除缓存", "诊断网络", "吐槽一下"),
                texts(settings.getWindow().getDecorView()));
        settings.findViewById(R.id.dpwed_togglebutton_setting_item).performClick();
        assertEquals("0", app.getSharedPreferences("wedsetting", 0).getString("picSwitch", null));
    }

    /** Clicks the row and returns the class the started link resolves to. */
    private static String clickOpens(Activity activity, int row) {
        // The row's click listener starts an intent, and nextStarted takes it from the recorded
        // starts.
        activity.findViewById(row).performClick();
        // resolveActivity maps the intent through the manifest to a component without starting it,
        // so the name returned is the activity that would open.
        return DPApplication.instance().getPackageManager().resolveActivity(nextStarted(), 0).activityInfo.name;
    }
}
