/*
 * Tests the 找店 tab of MainActivity: its category grid with tags, its selected shops, the picture
 * size set by the 省流量 setting, the links each item opens, and reloading after a city switch or a
 * tap on the error view. showDiscovery builds the main screen, waits, then taps the tab, so that
 * page() can find the fragment tagged discovery. rowOf measures a grid row by the child count of
 * the container holding the item. Local servers and the /down path supply the bare-category and
 * failure cases.
 */
package com.dianping.wed.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.dianping.app.CityConfig;
import com.dianping.app.DPApplication;
import com.dianping.model.City;
import com.dianping.wed.AppTestCase;
import com.dianping.wed.R;
import com.dianping.wed.activity.MainActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** 找店: the category grid of getwednavigation.bin and the selected shops of getwedselectshop.bin. */
public class DiscoveryTest extends AppTestCase {

    /**
     * Set by showDiscovery; page() and rowOf both read it.
     */
    MainActivity main;

    View page() {
        return main.getSupportFragmentManager().findFragmentByTag("discovery").getView();
    }

    /** How many items share the row of the item (picture and text, or a tag alone) showing text. */
    int rowOf(String text, boolean picture) {
        View v = Kit.find(page(), text);
        // A pictured item's text sits one level deeper, inside the item beside its picture, so its
        // row is the grandparent. A tag's text sits straight in its row. For example, rowOf("口碑好",
        // false) counts 3 tags.
        return ((ViewGroup) (picture ? v.getParent().getParent() : v.getParent())).getChildCount();
    }

    MainActivity showDiscovery() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // The tab is chosen by its visible label inside the TabWidget.
        Kit.tap(main.findViewById(android.R.id.tabs), "找店");
        return main;
    }

    @Test
    public void gridShopsSmallPicturesAndLinks() throws Exception {
        // 省流量 on in the settings: the shop pictures come small
        Kit.tap(open("dpwed://setting").get().getWindow().getDecorView(), "关");
        CityConfig cities = DPApplication.instance().cityConfig();
        // 上海, id 1, is chosen before the tab loads, so the links checked below carry cityid=1.
        cities.switchCity(new City(1, "上海"));
        showDiscovery();
        List<String> t = texts(page());
        assertTrue(t.toString(), t.containsAll(List.of("婚纱摄影", "婚宴酒店", "婚礼策划", "婚纱礼服", "婚戒首饰",
                "彩妆造型", "婚车租赁", "蜜月旅行", "口碑好", "价格透明", "浦江之光婚纱摄影", "黄浦区", "人均 ¥6999")));
        // The eight categories split 4 and 4 over two rows. The tag 口碑好 shares its row with two
        // others, while 价格透明 stands alone.
        assertEquals(4, rowOf("婚纱礼服", true));
        assertEquals(4, rowOf("蜜月旅行", true));
        assertEquals(3, rowOf("口碑好", false));
        assertEquals(1, rowOf("价格透明", false));
        // 300x180 is the small picture. With 省流量 off below it becomes 600x360, twice each side.
        assertEquals("300x180", Kit.picture(page().findViewById(R.id.dpwed_execllent_item_image)));

        Kit.tap(page(), "婚宴酒店");
        // Category links are wrapped in a dpwed web link, so the real address is read back from
        // its url parameter.
        assertEquals("http://m.wedapp.example/wedding/shoplist?category=hotel&cityid=1", Uri.parse(Kit.opened()).getQueryParameter("url"));
        Kit.tap(page(), "蜜月旅行");
        // This category's link is compared whole; its inner address has no city id.
        assertEquals("dpwed://web?url=http://m.wedapp.example/wedding/travel", Kit.opened());
        Kit.tap(page(), "浦江之光婚纱摄影");
        assertEquals("http://m.wedapp.example/shop/1101?from=select&cityid=1", Uri.parse(Kit.opened()).getQueryParameter("url"));

        // 省流量 off: the city loaded again has the full pictures
        Kit.tap(open("dpwed://setting").get().getWindow().getDecorView(), "开");
        // Switching to 北京 and back gives two reloads, so 上海's shops are fetched again under the
        // new picture setting.
        cities.switchCity(new City(2, "北京"));
        settle();
        cities.switchCity(new City(1, "上海"));
        settle();
        assertEquals("600x360", Kit.picture(page().findViewById(R.id.dpwed_execllent_item_image)));

        // a category without tags or shops shows its name alone
        HttpServer bare = Kit.answering("{\"List\":[{\"CategoryName\":\"婚礼跟拍\"}]}");
        try {
            Kit.pointAt(Kit.url(bare));
            // Any city switch reloads; here the bare server answers in place of the usual data.
            cities.switchCity(new City(2, "北京"));
            settle();
        } finally {
            bare.stop(0);
        }
        assertTrue(texts(page()).contains("婚礼跟拍"));
    }

    @Test
    public void bothFailedShowTheErrorViewWhoseTapAndACitySwitchLoadAgain() throws Exception {
        // With both requests failing, the error view is shown and the agent list is gone.
        Kit.pointAt(server.url() + "/down");
        showDiscovery();
        View error = page().findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, page().findViewById(R.id.agentlist).getVisibility());
        Kit.pointAt(server.url());
        // The server is pointed back before the tap, so the reload triggered by the error view
        // succeeds and the view hides again.
        error.performClick();
        settle();
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(texts(page()).containsAll(List.of("婚纱摄影", "浦江之光婚纱摄影")));
        assertEquals("600x360", Kit.picture(page().findViewById(R.id.dpwed_execllent_item_image)));

        main.getTitleBar().findViewWithTag("city").performClick();
        // Picking 北京 in the launched picker reloads the page with that city's data.
        Kit.tap(Kit.launch(nextStarted()).get().getWindow().getDecorView(), "北京");
        List<String> t = texts(page());
        assertTrue(t.toString(), t.containsAll(List.of("婚礼策划", "一站式服务", "紫禁良缘婚礼策划", "东城区")));
        // In 北京 the item 婚戒首饰 sits alone in its row, whereas in 上海 its row holds four.
        assertEquals(1, rowOf("婚戒首饰", true));
    }
}
