/*
 * Checks what starting the application does. The push service reports started, the phone-status
 * receiver is enabled, and the started service is PullImageService. runPullImageService runs that
 * service synchronously through Robolectric, then polls the wedstartuppage preference until its
 * STARTUP value differs from the one read beforehand, so each step waits for the service's write.
 * The second test points the app at local HTTP servers: both a failed picture download and an
 * empty picture URL must clear the stored name.
 */
package com.dianping.wed.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.dianping.base.push.pushservice.PhoneStatusReceiver;
import com.dianping.base.push.pushservice.Push;
import com.dianping.base.push.pushservice.UdpPing;
import com.dianping.wed.AppTestCase;
import com.dianping.wed.activity.MainActivity;
import com.dianping.wed.app.NovaWedApplication;
import com.dianping.wed.service.PullImageService;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The manifest's application: what its start sets up, and the startup picture of wedstartuppage.bin. */
public class AppStartTest extends AppTestCase {

    /**
     * The same application object is cast to NovaWedApplication later in the test, to read its
     * monitor service.
     */
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE. The name must match the preferences file the service writes, or the
     * condition polled in runPullImageService never turns true.
     */
    SharedPreferences startup = app.getSharedPreferences("wedstartuppage", 0);

    /** Runs the started PullImageService the way the system would, until the pref holds something else than before. */
    void runPullImageService(Intent intent) throws Exception {
        // Read before the service runs; it is null when nothing is stored yet.
        String before = startup.getString("STARTUP", null);
        Robolectric.buildIntentService(PullImageService.class, intent).create().handleIntent();
        // String.valueOf turns null into "null", so a missing value compares without an exception.
        // For example, before null and after startup_720x1280.png ends the wait, while an
        // unchanged value keeps polling.
        waitFor(() -> !String.valueOf(before).equals(String.valueOf(startup.getString("STARTUP", null))));
    }

    @Test
    public void startSetsUpPushReceiverAndSavesTheStartupPicture() throws Exception {
        assertTrue(Push.isStarted());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, PhoneStatusReceiver.class)));
        // This is the start request queued while the application started. Handing that exact
        // intent to the service keeps whatever extras it carries.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PullImageService.class.getName(), service.getComponent().getClassName());
        runPullImageService(service);
        assertEquals("startup_720x1280.png", startup.getString("STARTUP", null));
        // The stored name alone is not enough: the file it names must exist and hold bytes.
        assertTrue(app.getFileStreamPath("startup_720x1280.png").length() > 0);

        // the app comes to the front with its first activity: the ping runs hourly with the monitor service
        Robolectric.buildActivity(MainActivity.class).setup();
        // 3600 * 1000 ms is one hour, 3,600,000 as an int, well inside its range.
        assertEquals(3600 * 1000, UdpPing.interval);
        assertSame(((NovaWedApplication) app).getService("monitor"), UdpPing.monitor);
    }

    @Test
    public void failedDownloadAndEmptyPictureLeaveNoPictureNamed() throws Exception {
        // Seeds an earlier picture, both its name and an empty file, so the failure can be seen
        // removing them.
        startup.edit().putString("STARTUP", "old.png").commit();
        app.openFileOutput("old.png", 0).close();
        // Port 1 on localhost normally refuses connections, so the JSON answer succeeds while the
        // picture download fails.
        HttpServer answer = Kit.answering("{\"PicUrl\":\"http://127.0.0.1:1/img/new.png\"}");
        try {
            // Must come before the service runs, so that its request reaches this server.
            Kit.pointAt(Kit.url(answer));
            runPullImageService(new Intent(app, PullImageService.class));
        } finally {
            // Stopped in finally, so an exception during the run does not leave the server
            // listening.
            answer.stop(0);
        }
        assertFalse(app.getFileStreamPath("old.png").exists());
        // An empty string, not null, is what must be left once the picture is gone.
        assertEquals("", startup.getString("STARTUP", null));

        // Only the name is seeded again, not the file, so this round checks the name alone.
        startup.edit().putString("STARTUP", "old.png").commit();
        // An empty PicUrl is the second way to end with no picture named.
        answer = Kit.answering("{\"PicUrl\":\"\"}");
        try {
            Kit.pointAt(Kit.url(answer));
            runPullImageService(new Intent(app, PullImageService.class));
        } finally {
            answer.stop(0);
        }
        assertEquals("", startup.getString("STARTUP", null));
    }
}
