/*
 * Acts as the JavaScript side of the React Native bridge. After ReactCacheManager is initialised
 * on a JsPage activity, it fetches each native module by name and calls its bridged methods one
 * after another. It prints what each call returns or what it changes in the app. Results that a
 * module hands to a promise or callback are caught by ask through an Answer. Work posted to the
 * main looper is let run with settle before it is read. The order matters: login comes before the
 * user-info calls and the logout, and the web screen is built before backPressed is tried.
 */
package com.dianping.wed.start;

import static com.dianping.wed.react.ReactModulesTest.module;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.dianping.app.DPApplication;
import com.dianping.base.app.loader.AgentActivity;
import com.dianping.dataservice.mapi.MApiDebugAgent;
import com.dianping.wed.AppTestCase;
import com.dianping.wed.agent.PersonalAgent;
import com.dianping.wed.react.ReactCacheManager;
import com.dianping.wed.react.ReactModulesTest;
import com.dianping.wed.react.ReactModulesTest.Answer;
import com.dianping.wed.react.modules.DebugInfoModule;
import com.dianping.wed.react.modules.DeviceInfoModule;
import com.dianping.wed.react.modules.GAHelperModule;
import com.dianping.wed.react.modules.LoginHelperModule;
import com.dianping.wed.react.modules.SettingAPIModule;
import com.dianping.wed.react.modules.ViewControllerModule;
import com.dianping.widget.view.GAHelper;
import com.facebook.react.bridge.ReadableNativeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/**
 * Example of the React Native bridge, played as its JS side: ReactCacheManager builds the instance on a JS page's
 * screen, then each module's @ReactMethods are called as JS would and what comes back is printed.
 * `mvn -Pstart test -Dstart=ReactExample`.
 */
public class ReactExample extends AppTestCase {

    /**
     * Hands the method a fresh Answer to fill, as a JS promise or callback would be filled, then
     * prints and returns its value. The value is read straight after the call returns, so an
     * answer delivered later is not seen.
     */
    static Object ask(String call, java.util.function.Consumer<Answer> method) {
        Answer answer = new Answer();
        method.accept(answer);
        System.out.println(call + " -> " + answer.value);
        return answer.value;
    }

    @Test
    public void run() throws Exception {
        System.out.println("server stand-in: " + server.url());
        ReactModulesTest.JsPage page = Robolectric.buildActivity(ReactModulesTest.JsPage.class).setup().get();
        ReactCacheManager.getInstance().init(page);

        ask("DeviceInfo.getDeviceInfo", ((DeviceInfoModule) module("DeviceInfo"))::getDeviceInfo);

        SettingAPIModule setting = module("SettingAPI");
        ask("SettingAPI.getSwitchStatus", setting::getSwitchStatus);
        // settle lets any work that flowSwitch posted run before the second read, so the printed
        // status reflects the switch.
        setting.flowSwitch(true);
        settle();
        ask("SettingAPI.flowSwitch(true); getSwitchStatus", setting::getSwitchStatus);
        setting.clearCache();
        // Clearing reports with a toast once it is done. The wait is bounded, so if no toast comes
        // the print still runs and shows null.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        System.out.println("SettingAPI.clearCache -> toast " + ShadowToast.getTextOfLatestToast());

        GAHelperModule ga = module("GAHelper");
        // A map with a nested extras map, shaped like the object JS would pass. The index inside
        // extras is what the print below reads back from the recorded event's info.
        ReadableNativeMap gaEvent = new ReadableNativeMap(Map.of("elementId", "banner", "extras", Map.of("index", 2)));
        ga.ga(gaEvent);
        ga.pv("wedding_home");
        settle();
        // The last recorded event is taken as the one that ga just produced.
        List<GAHelper.Event> recorded = GAHelper.instance().events();
        System.out.println("GAHelper.ga(" + gaEvent + ") -> recorded " + recorded.get(recorded.size() - 1)
                + " index " + recorded.get(recorded.size() - 1).info.index);
        System.out.println("GAHelper.pv(wedding_home) -> componentDidMount(" + page.mounted + ")");

        LoginHelperModule login = module("LoginHelper");
        // Asked once before the login on the next lines and once after it, so the two isLogined
        // answers can be compared.
        ask("LoginHelper.isLogined", login::isLogined);
        String phone = "13900007502";
        Activity screen = open("dpwed://login").get();
        logInOn(screen, phone);
        System.out.println("(logged in on the login screen as " + phone + ")");
        ask("LoginHelper.isLogined", login::isLogined);
        ask("LoginHelper.isLoginedPromise", login::isLoginedPromise);
        ask("LoginHelper.getUserInfo", login::getUserInfo);
        AgentActivity personal = (AgentActivity) open("dpwed://personal").get();
        // Hands the personal page a 300×300 bitmap as if the crop screen had returned it. Its
        // handling is what the following print describes as the avatar upload.
        personal.onActivityResult(PersonalAgent.PHOTO_CROP_WITH_DATA, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        settle();
        System.out.println("(personal page: wedding date read, avatar uploaded)");
        login.logout();
        settle();
        ask("LoginHelper.logout; isLogined", login::isLogined);
        // events() lists what the modules have emitted towards JS up to this point, including
        // around the logout.
        System.out.println("emitted to JS: " + ReactModulesTest.events());

        ViewControllerModule vc = module("ViewController");
        vc.switchViewController("dpwed://setting");
        settle();
        // switchViewController only starts an intent, so nextStarted shows its data URI without
        // the activity having been built.
        System.out.println("ViewController.switchViewController(dpwed://setting) -> started " + nextStarted().getData());
        ReadableNativeMap withExtras = new ReadableNativeMap(Map.of("uri", "dpwed://web",
                "extras", Map.of("url", server.url() + "/sns/thirdlogin.html?type=32", "from", "js")));
        vc.switchViewWithExtras(withExtras);
        settle();
        Intent intent = nextStarted();
        System.out.println("ViewController.switchViewWithExtras(" + withExtras + ") -> started " + intent.getData()
                + " extras " + intent.getExtras());
        // The web screen is built by hand from the resolved class and the very intent that was
        // started, so its fragment receives the url extra.
        String name = DPApplication.instance().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Activity web = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        // Takes the view of the screen's first fragment as the WebView whose last loaded URL is
        // printed.
        WebView view = (WebView) ((FragmentActivity) web).getSupportFragmentManager().getFragments().get(0).getView();
        System.out.println("   " + web.getClass().getSimpleName() + " loads " + shadowOf(view).getLastLoadedUrl());
        vc.backPressed();
        settle();
        // After settle, isFinishing shows whether backPressed closed the web screen.
        System.out.println("ViewController.backPressed -> " + web.getClass().getSimpleName() + " finishing: "
                + web.isFinishing());

        DebugInfoModule debug = module("DebugInfoAPI");
        MApiDebugAgent agent = (MApiDebugAgent) DPApplication.instance().getService("mapi_debug");
        // Switches to beta and then back to online, so the run ends on online. switchDomain shows
        // what the debug agent uses after each switch.
        for (String env : new String[] {"beta", "online"}) {
            debug.switchDebugENV(new ReadableNativeMap(Map.of("env", env)));
            settle();
            System.out.println("DebugInfoAPI.switchDebugENV({env=" + env + "}) -> switch domain " + agent.switchDomain());
        }
        ask("DebugInfoAPI.isNativeDebug", debug::isNativeDebug);
        // Tears down the instance that init built at the start.
        ReactCacheManager.getInstance().onDestroy();
    }
}
