/*
 * Drives the native modules that the React bridge exposes, fetched by their JS names from the
 * instance manager held by ReactCacheManager, and calls each one the way JS would. Each test then
 * checks what the call caused: started intents, toasts, the image cache, the API domain, account
 * events and analytics records. Before each test a JsPage host is built and set up and the manager
 * is initialised with it; after each test the manager is destroyed, so every test starts on a
 * fresh React instance. Answer collects callback and promise results, and events() lists what the
 * current context emitted. Asynchronous module calls are followed by settle() before anything is
 * asserted.
 */
package com.dianping.wed.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.dianping.app.DPApplication;
import com.dianping.app.Environment;
import com.dianping.cache.DPCache;
import com.dianping.dataservice.mapi.MApiDebugAgent;
import com.dianping.imagemanager.DPNetworkImageView;
import com.dianping.util.DeviceUtils;
import com.dianping.util.Log;
import com.dianping.wed.AppTestCase;
import com.dianping.wed.react.activity.WeddingReactBaseActivity;
import com.dianping.wed.react.modules.DebugInfoModule;
import com.dianping.wed.react.modules.DeviceInfoModule;
import com.dianping.wed.react.modules.GAHelperModule;
import com.dianping.wed.react.modules.LoginHelperModule;
import com.dianping.wed.react.modules.SettingAPIModule;
import com.dianping.wed.react.modules.ViewControllerModule;
import com.dianping.widget.view.GAHelper;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The React Native modules as the JS side calls them, on an instance made by ReactCacheManager. */
public class ReactModulesTest extends AppTestCase {

    /** A JS page's host screen: it notes the page name that GAHelper.pv hands it. */
    public static class JsPage extends WeddingReactBaseActivity {
        /**
         * Null until the module's pv call reaches componentDidMount, so a non-null value shows
         * that pv was passed through to the host.
         */
        public String mounted;

        @Override
        public void componentDidMount(String pageName) {
            mounted = pageName;
        }
    }

    /**
     * The controller is kept so a test can run the host through pause, stop and destroy, as the
     * cache test does.
     */
    ActivityController<JsPage> hostController;
    JsPage host;

    @Before
    public void startReact() {
        hostController = Robolectric.buildActivity(JsPage.class).setup();
        host = hostController.get();
        // Must follow setup: until init runs, module(...) and events() have no instance manager to
        // read from.
        ReactCacheManager.getInstance().init(host);
    }

    @After
    public void stopReact() {
        // Tearing the instance down here makes the next test's init build a new one; the login
        // test runs this same onDestroy and init pair in the middle to rebuild.
        ReactCacheManager.getInstance().onDestroy();
    }

    /**
     * T is taken from the caller's variable, so a wrong module type fails with a
     * ClassCastException at the caller's assignment rather than here.
     */
    @SuppressWarnings("unchecked")
    public static <T> T module(String name) {
        return (T) ReactCacheManager.getInstance().reactInstanceManager().getNativeModule(name);
    }

    /** What JS got back: the callback's first argument or the promise's value. */
    public static class Answer implements Promise, com.facebook.react.bridge.Callback {
        public Object value;

        /**
         * Keeps only the first argument, so the callback must be invoked with at least one value.
         */
        public void invoke(Object... args) { value = args[0]; }
        public void resolve(Object v) { value = v; }
        /**
         * A rejection is stored in the same field, so an assertion on the value sees the Throwable
         * itself.
         */
        public void reject(Throwable reason) { value = reason; }
    }

    /**
     * Reads the current context on every call, so after a rebuild only the new context's events
     * are listed, each as its toString, e.g. "EVENT_ACCOUNT_CHANGED {isLogined=true}".
     */
    public static List<String> events() {
        List<String> out = new ArrayList<>();
        ReactCacheManager.getInstance().reactInstanceManager().getCurrentReactContext().getEmittedEvents()
                .forEach(e -> out.add(e.toString()));
        return out;
    }

    @Test
    public void viewControllerOpensPagesAndGoesBack() throws Exception {
        ViewControllerModule vc = module("ViewController");
        vc.switchViewController("dpwed://setting");
        settle();
        assertEquals("dpwed://setting", nextStarted().getDataString());
        // An http URL does not start as is: the test expects it wrapped, with the whole URL and
        // its own & intact in the started intent's "url" query parameter.
        vc.switchViewController(server.url() + "/a?x=1&y=2");
        settle();
        assertEquals(server.url() + "/a?x=1&y=2", nextStarted().getData().getQueryParameter("url"));
        vc.switchViewWithExtras(new ReadableNativeMap(Map.of("uri", server.url() + "/b?x=1&y=2")));
        settle();
        assertEquals(server.url() + "/b?x=1&y=2", nextStarted().getData().getQueryParameter("url"));

        String page = server.url() + "/sns/thirdlogin.html?type=32";
        // Flags are given by constant name and extras as a nested map; the checks below expect the
        // name to become the int flag, 3 to come back as the double 3.0, and true as a boolean.
        vc.switchViewWithExtras(new ReadableNativeMap(Map.of("uri", "dpwed://web",
                "flags", "FLAG_ACTIVITY_REORDER_TO_FRONT", "extras", Map.of("url", page, "n", 3, "on", true))));
        settle();
        Intent intent = nextStarted();
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags());
        assertEquals(3.0, intent.getDoubleExtra("n", 0), 0);
        assertTrue(intent.getBooleanExtra("on", false));
        // The intent is resolved to its activity class and built, so the WebView in its first
        // fragment can be checked for the page URL from the extras.
        String name = DPApplication.instance().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Activity web = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        WebView view = (WebView) ((android.support.v4.app.FragmentActivity) web).getSupportFragmentManager()
                .getFragments().get(0).getView();
        assertEquals(page, shadowOf(view).getLastLoadedUrl());

        // The test expects backPressed to finish the web screen that was built last.
        vc.backPressed();
        settle();
        assertTrue(web.isFinishing());
    }

    @Test
    public void settingApiFlipsThePictureSwitchAndClearsTheCache() throws Exception {
        SettingAPIModule setting = module("SettingAPI");
        Answer on = new Answer();
        // The same Answer is reused, and each call overwrites its value; the switch starts off, as
        // false.
        setting.getSwitchStatus(on);
        assertEquals(false, on.value);
        setting.flowSwitch(true);
        settle();
        setting.getSwitchStatus(on);
        assertEquals(true, on.value);

        // The PERMANENT valid time is used both to store and to read, so a null read below can
        // only mean the entry was cleared, not that it expired.
        long forever = DPNetworkImageView.CacheType.PERMANENT.getValidtime();
        DPCache.getInstance().put("t5", "NetworkImage", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), forever, false);
        setting.clearCache();
        settle();
        // The progress dialog is taken before waiting, so the final check proves the dialog shown
        // for the clear was dismissed.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("清除缓存成功", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        assertNull(DPCache.getInstance().getBitmap("t5", "NetworkImage", forever, false));

        // with no screen in front the cache is cleared all the same
        hostController.pause().stop().destroy();
        // Reset so the wait below needs a new toast and is not met by the one from the first
        // clear.
        ShadowToast.reset();
        setting.clearCache();
        settle();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("清除缓存成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugInfoApiSwitchesTheEnvironment() {
        // Saved because switching to beta sets Log.LEVEL to 2; it is restored once the environment
        // checks are done.
        int level = Log.LEVEL;
        DebugInfoModule debug = module("DebugInfoAPI");
        MApiDebugAgent agent = (MApiDebugAgent) DPApplication.instance().getService("mapi_debug");
        debug.switchDebugENV(new ReadableNativeMap(Map.of("env", "beta")));
        settle();
        assertEquals("http://m.api.beta.example", agent.switchDomain());
        assertEquals(2, Log.LEVEL);
        // A number instead of an env name leaves the domain on beta.
        debug.switchDebugENV(new ReadableNativeMap(Map.of("env", 1)));
        settle();
        assertEquals("http://m.api.beta.example", agent.switchDomain());
        debug.switchDebugENV(new ReadableNativeMap(Map.of("env", "online")));
        settle();
        // "online" clears the switched domain, so switchDomain() returns null.
        assertNull(agent.switchDomain());
        Log.LEVEL = level;
        Answer nativeDebug = new Answer();
        debug.isNativeDebug(nativeDebug);
        assertEquals(false, nativeDebug.value);
    }

    @Test
    public void deviceInfoResolvesItsMap() {
        Answer info = new Answer();
        ((DeviceInfoModule) module("DeviceInfo")).getDeviceInfo(info);
        ReadableMap map = (ReadableMap) info.value;
        assertEquals(Environment.mapiUserAgent(), map.getString("userAgent"));
        assertEquals(Environment.imei(), map.getString("imei"));
        assertEquals(Environment.uuid(), map.getString("uuid"));
        assertEquals(DeviceUtils.dpid(), map.getString("dpid"));
    }

    @Test
    public void loginHelperAnswersAndEmitsAccountEvents() throws Exception {
        LoginHelperModule login = module("LoginHelper");
        Answer logined = new Answer();
        login.isLogined(logined);
        assertEquals(false, logined.value);

        String phone = "13900007501";
        // Logging in through the login screen is what the module must pick up; it has no direct
        // login call.
        Activity screen = open("dpwed://login").get();
        logInOn(screen, phone);
        login.isLogined(logined);
        assertEquals(true, logined.value);
        Answer user = new Answer();
        login.getUserInfo(user);
        ReadableMap info = (ReadableMap) user.value;
        assertEquals(server.profile(phone).getString("NickName"), info.getString("NickName"));
        assertEquals(phone, info.getString("GrouponPhone"));

        login.logout();
        settle();
        login.isLogined(logined);
        assertEquals(false, logined.value);
        // One event per change of login state, in order: the login first, then the logout.
        assertEquals(List.of("EVENT_ACCOUNT_CHANGED {isLogined=true}", "EVENT_ACCOUNT_CHANGED {isLogined=false}"), events());

        // after a rebuild only the new instance hears the account
        List<?> before = ReactCacheManager.getInstance().reactInstanceManager().getCurrentReactContext().getEmittedEvents();
        ReactCacheManager.getInstance().onDestroy();
        ReactCacheManager.getInstance().init(host);
        logInOn(open("dpwed://login").get(), phone);
        assertEquals(2, before.size());
        assertEquals(List.of("EVENT_ACCOUNT_CHANGED {isLogined=true}"), events());
    }

    @Test
    public void gaHelperRecordsAnEventAndAPageView() {
        GAHelperModule ga = module("GAHelper");
        ga.ga(new ReadableNativeMap(Map.of("elementId", "banner",
                "extras", Map.of("index", 2, "biz_id", "b7", "shop_id", 7))));
        ga.pv("wedding_home");
        settle();
        List<GAHelper.Event> recorded = GAHelper.instance().events();
        // The last record is taken because earlier events may already be in GAHelper's list.
        GAHelper.Event event = recorded.get(recorded.size() - 1);
        // The event name is the host page name, then "/", elementId and " tap"; the extras fill
        // info's index, biz_id and shop_id.
        assertEquals(host.getPageName() + "/banner tap", event.toString());
        assertEquals(2, event.info.index);
        assertEquals("b7", event.info.biz_id);
        assertEquals(7, event.info.shop_id);
        assertEquals("wedding_home", host.mounted);
    }
}
