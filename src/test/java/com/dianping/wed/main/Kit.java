package com.dianping.wed.main;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dianping.app.DPApplication;
import com.dianping.dataservice.mapi.MApiDebugAgent;
import com.dianping.wed.AppTestCase;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Shared steps of the main-screen tests: find and tap what the user sees, follow links, point the app elsewhere. */
final class Kit {

    /** The first visible view showing exactly this text, or null. */
    static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the text: the click goes to the nearest clickable view holding it. */
    static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull("no " + text, v);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppTestCase.settle();
    }

    /** The link of the screen the app opened last. */
    static String opened() {
        Intent intent = AppTestCase.nextStarted();
        assertNotNull("nothing opened", intent);
        return intent.getDataString();
    }

    /** Opens the started intent as the system would: the manifest's activity for it, with its extras. */
    static <T extends Activity> ActivityController<T> launch(Intent intent) throws Exception {
        ResolveInfo info = DPApplication.instance().getPackageManager().resolveActivity(intent, 0);
        @SuppressWarnings("unchecked")
        Class<T> c = (Class<T>) Class.forName(info.activityInfo.name);
        ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
        AppTestCase.settle();
        return controller;
    }

    /**
     * Size of the picture an image view shows, "WxH", or null when it shows none after 5 s: pictures are
     * decoded off the main thread after their download, which settle() does not wait for.
     */
    static String picture(View v) throws InterruptedException {
        ImageView iv = (ImageView) v;
        AppTestCase.waitFor(() -> iv.getDrawable() instanceof BitmapDrawable);
        if (!(iv.getDrawable() instanceof BitmapDrawable)) {
            return null;
        }
        BitmapDrawable d = (BitmapDrawable) iv.getDrawable();
        return d.getBitmap().getWidth() + "x" + d.getBitmap().getHeight();
    }

    /** Sends the app's requests to domain (null: their own hosts). */
    static void pointAt(String domain) {
        ((MApiDebugAgent) DPApplication.instance().getService("mapi_debug")).setSwitchDomain(domain);
    }

    /** A server that answers every request with this JSON object; stop it after use. */
    static HttpServer answering(String json) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        s.start();
        return s;
    }

    static String url(HttpServer s) {
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }

    private Kit() {
    }
}
