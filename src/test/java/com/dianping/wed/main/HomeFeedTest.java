/*
 * Drives the 精选 feed, the list in MainActivity's fragment tagged home. The first page loads at
 * start, scrolling to the last row loads the next page, pulling down from the top reloads from
 * page one, and a city switch reloads for the new city. scrollToEnd and pullDown both call
 * settle() after acting, so the following assertions see the loaded rows. The second test checks
 * that a failed request and an answer without List both leave the feed able to load again.
 */
package com.dianping.wed.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dianping.wed.AppTestCase;
import com.dianping.wed.R;
import com.dianping.wed.activity.MainActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** 精选: the home feed of getwedcareselect.bin, page by page, per city. */
public class HomeFeedTest extends AppTestCase {

    /**
     * Set by each test before feed() is called; feed() casts the fragment's root view to ListView.
     */
    MainActivity main;

    View feed() {
        return main.getSupportFragmentManager().findFragmentByTag("home").getView();
    }

    /** Scrolls the feed to its last row, as a fling to the end does. */
    void scrollToEnd() {
        ListView list = (ListView) feed();
        // getCount() - 1 is the last row. Selecting it is what triggers loading the next page.
        list.setSelection(list.getCount() - 1);
        settle();
    }

    /** Pulls the feed down from the top by 100 px and lets go. */
    void pullDown() {
        ListView list = (ListView) feed();
        // The pull only works from the first row, so the list is brought back to the top before
        // any touch.
        list.setSelection(0);
        settle();
        // All four events share one down time, as one gesture must, and their event times step 20
        // ms apart.
        long t = SystemClock.uptimeMillis();
        // y goes 10, 30, 130: the two moves are 100 px apart, and the up repeats 130 so letting go
        // adds no movement.
        int[] ys = {10, 30, 130, 130};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            // x stays at 100 throughout and metaState is 0, so only the vertical drag matters.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 100, ys[i], 0));
        }
        settle();
    }

    @Test
    public void feedPagesRefreshesAndFollowsTheCity() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        List<String> page1 = texts(feed());
        assertTrue(page1.toString(), page1.containsAll(List.of("外滩婚纱摄影精选", "共28家商户",
                "备婚攻略：婚礼前三个月要做的事", "攻略", "本周精选婚礼案例", "草坪婚礼", "8999", "面议")));
        // These are the decoded sizes the large image view and the small one must show on page 1.
        assertEquals("690x388", Kit.picture(feed().findViewById(R.id.imageView)));
        assertEquals("200x200", Kit.picture(feed().findViewById(R.id.imageView1)));

        Kit.tap(feed(), "外滩婚纱摄影精选");
        Uri link = Uri.parse(Kit.opened());
        assertEquals("web", link.getHost());
        assertEquals("http://m.wedapp.example/wedding/shoplist?category=photo", link.getQueryParameter("url"));
        feed().findViewById(R.id.imageView1).performClick();
        assertEquals("http://m.wedapp.example/wedding/case/201", Uri.parse(Kit.opened()).getQueryParameter("url"));

        scrollToEnd(); // the loading row shows: page 2 comes
        scrollToEnd(); // page 2's rows show
        List<String> all = texts(feed());
        assertTrue(all.toString(), all.containsAll(List.of("婚宴酒店推荐", "婚纱怎么选才显瘦", "经验")));
        // The row count after both pages are in; the pull below must bring it down.
        assertEquals(1 + 6, ((ListView) feed()).getCount());

        pullDown();
        // After the reload only page 1 remains: 1 + 3 + 1 rows against 7 before, and page 2's
        // 婚宴酒店推荐 is gone.
        assertEquals(1 + 3 + 1, ((ListView) feed()).getCount());
        assertFalse(texts(feed()).contains("婚宴酒店推荐"));

        // The city picker is reached through the title bar's view tagged city. Kit.launch opens
        // the recorded intent, and tapping 北京 switches the feed.
        main.getTitleBar().findViewWithTag("city").performClick();
        Kit.tap(Kit.launch(nextStarted()).get().getWindow().getDecorView(), "北京");
        List<String> beijing = texts(feed());
        assertTrue(beijing.toString(), beijing.containsAll(List.of("北京人气婚礼策划", "京城婚礼案例", "四合院婚礼")));
        assertFalse(beijing.contains("外滩婚纱摄影精选"));
    }

    @Test
    public void failedOrEmptyAnswersLetTheFeedLoadAgain() throws Exception {
        Kit.pointAt(server.url() + "/down");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // The error row names the failing path, which shows the /down prefix reached the feed
        // request.
        assertTrue(texts(feed()).contains("找不到该页面：/down/dpwed/getwedcareselect.bin"));
        Kit.pointAt(server.url());
        // Retry is tapped by its text; Kit.tap climbs to the nearest clickable ancestor.
        Kit.tap(feed(), "点击重试");
        assertTrue(texts(feed()).contains("外滩婚纱摄影精选"));

        // an answer without List must not keep the feed from loading again
        HttpServer noList = Kit.answering("{\"IsEnd\":false,\"StartPage\":1}");
        try {
            Kit.pointAt(Kit.url(noList));
            pullDown();
            // A single row is left, so the answer without List cleared the old items rather than
            // keeping them.
            assertEquals(1, ((ListView) feed()).getCount());
        } finally {
            noList.stop(0);
        }
        Kit.pointAt(server.url());
        // This pull must reach the server again, which proves the empty answer left the feed able
        // to load.
        pullDown();
        assertTrue(texts(feed()).contains("外滩婚纱摄影精选"));
    }
}
