package com.dianping.wed.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.dianping.app.DPApplication;
import com.dianping.dataservice.mapi.MApiDebugAgent;
import com.dianping.model.City;
import com.dianping.wed.AppTestCase;
import com.dianping.wed.R;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class FavoritesTest extends AppTestCase {

    @Test
    public void favouritesArePagedAndOpenTheirLinks() {
        login("13900000801");
        ActivityController<Activity> screen = open("dpwed://myfavorite");
        ListView list = screen.get().findViewById(R.id.listview);
        assertEquals(Arrays.asList("备婚攻略：婚礼前三个月要做的事", "攻略"), texts(row(list, 0)));
        assertEquals("本周精选婚礼案例", texts(row(list, 1)).get(0));

        row(list, 0).performClick();
        assertEquals("http://m.wedapp.example/wedding/guide/101?from=favorite&cityid=1", nextStarted().getData().getQueryParameter("url"));
        row(list, 1).findViewById(R.id.imageView1).performClick();
        assertEquals("dpwed://web?url=" + Uri.encode("http://m.wedapp.example/wedding/case/201"), nextStarted().getDataString());

        // a refresh while the next page is on its way starts again from the first page
        list.getAdapter().getView(list.getCount() - 1, null, list);
        ((PullToRefreshListView) list).setRefreshing();
        settle();
        assertEquals("备婚攻略：婚礼前三个月要做的事", texts(row(list, 0)).get(0));

        // the server pages 3 a page: scrolling to the loading row fetches the 4th favourite
        list.setSelection(list.getCount() - 1);
        settle();
        assertEquals(4, list.getCount() - list.getHeaderViewsCount());

        // a closed favourites screen no longer follows the city
        int rows = list.getAdapter().getCount();
        screen.pause().stop().destroy();
        DPApplication.instance().cityConfig().switchCity(new City(2, "北京"));
        assertEquals(rows, list.getAdapter().getCount());

        // logged out: the server asks for a login
        DPApplication.instance().accountService().logout();
        View error = row(open("dpwed://myfavorite").get().findViewById(R.id.listview), 0);
        assertEquals(Arrays.asList("请先登录", "点击重试"), texts(error));
    }

    @Test
    public void aFailureOffersRetryAndNoFavouritesShowTheEmptyView() {
        login("13900000802");
        DPApplication.instance().cityConfig().switchCity(new City(3, "杭州"));
        MApiDebugAgent debug = (MApiDebugAgent) DPApplication.instance().getService("mapi_debug");
        debug.setSwitchDomain(server.url() + "/offline");
        Activity activity = open("dpwed://myfavorite").get();
        View error = row(activity.findViewById(R.id.listview), 0);
        assertEquals(Arrays.asList("找不到该页面：/offline/dpwed/getwedfavorite.bin", "点击重试"), texts(error));

        debug.setSwitchDomain(server.url());
        error.performClick();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_textview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.listview).getVisibility());

        // a city with favourites shows the list again
        DPApplication.instance().cityConfig().switchCity(new City(2, "北京"));
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listview).getVisibility());
    }

    /** The laid-out view of the list's item at that position (after the pull header). */
    private static View row(ListView list, int position) {
        return list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
    }
}
