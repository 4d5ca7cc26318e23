/*
 * Walks the main screen through one long test. It covers the three tabs with their labels and
 * selector icons, and the title text per tab. It checks the message button's icon following the
 * server's unread count, the settings button shown on 我的, and the city picker's default. It also
 * checks the dialog offered when location finds another city, the double back press that exits,
 * and that a destroyed screen stops following city changes. icon() reads which drawable resource a
 * view was built from; locate() feeds a location carrying a city into the location service.
 */
package com.dianping.wed.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.model.City;
import com.dianping.wed.AppTestCase;
import com.dianping.wed.R;
import com.dianping.wed.activity.MainActivity;
import com.dianping.wed.widget.SwitchCityDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The three-tab main screen, its title bar and its buttons. */
public class MainScreenTest extends AppTestCase {

    static int icon(View v) {
        // An ImageView is judged by its drawable and any other view by its background. The shadow
        // records the resource id that drawable was created from.
        return shadowOf(v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
    }

    static void locate(int id, String name) {
        // Builds the location from JSON text with Lat 30 and Lng 120 fixed; only the city varies.
        // For example, locate(2, "北京") gives City {ID 2, Name 北京}.
        DPApplication.instance().locationService().setLocation(new DPObject(
                "{\"Lat\":30,\"Lng\":120,\"City\":{\"ID\":" + id + ",\"Name\":\"" + name + "\"}}"));
    }

    @Test
    public void tabsTitleBarButtonsCityDialogAndBack() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity main = controller.get();
        TabWidget tabs = main.findViewById(android.R.id.tabs);
        String[] names = {"精选", "找店", "我的"};
        int[] icons = {R.drawable.dpwed_selector_home_tab, R.drawable.dpwed_selector_discovery_tab,
                R.drawable.dpwed_selector_mine_tab};
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(List.of(names[i]), texts(tabs.getChildTabViewAt(i)));
            // Each tab's icon must be the selector drawable at the same index as its label.
            assertEquals(icons[i], icon(tabs.getChildTabViewAt(i).findViewById(R.id.dpwed_imageview_home_tab)));
        }
        TextView title = main.getTitleBar().findViewById(R.id.title_bar_center_view);
        assertEquals("精选", title.getText().toString());

        // messages: the unread icon while the chat entrance counts messages, its DefaultLink in the web page
        View message = main.getTitleBar().findViewWithTag("message");
        // The unread icon is expected here with the server's count at 2, the value the finally
        // below restores.
        assertEquals(R.drawable.dpwed_icon_home_message_unread, icon(message));
        message.performClick();
        // Uri.encode matches how the chat link is percent-encoded inside the web link's url
        // parameter.
        assertEquals("dpwed://web?url=" + Uri.encode("http://m.wedapp.example/wedding/chat/ucontacts?token=!"), Kit.opened());
        server.setMessageCount(0);
        try {
            // Pausing and resuming makes the screen ask for the count again. The finally restores
            // 2, so a failure here does not leave 0 for later steps.
            controller.pause().resume();
            settle();
        } finally {
            server.setMessageCount(2);
        }
        assertEquals(R.drawable.dpwed_icon_home_message, icon(message));

        // 我的 hides the title bar and puts settings in the city's place; 找店 brings the city back
        Kit.tap(tabs, "我的");
        assertEquals(View.GONE, main.getTitleBar().getVisibility());
        main.getTitleBar().findViewWithTag("setting").performClick();
        assertEquals("dpwed://setting", Kit.opened());
        Kit.tap(tabs, "找店");
        assertEquals(View.VISIBLE, main.getTitleBar().getVisibility());
        assertEquals("找店", title.getText().toString());

        // the city picker, left without a city, switches to the default city, shown in the title bar
        main.getTitleBar().findViewWithTag("city").performClick();
        Intent pick = nextStarted();
        assertEquals("dpwed://selectcity", pick.getDataString());
        // Back on the picker without a choice leaves the default city in place.
        Kit.launch(pick).get()
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        TextView city = main.getTitleBar().findViewWithTag("city");
        assertEquals("上海", city.getText().toString());

        // the phone locates another city: asked once whether to switch
        locate(2, "北京");
        // The switch dialog must be open as soon as the located city differs from the current one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SwitchCityDialog && dialog.isShowing());
        assertNotNull(Kit.find(dialog.getWindow().getDecorView(), "继续浏览上海"));
        Kit.tap(dialog.getWindow().getDecorView(), "切换到北京");
        assertFalse(dialog.isShowing());
        assertEquals("北京", city.getText().toString());
        locate(3, "杭州");
        // After the switch, locating 杭州 opens no new dialog: the latest one is still the same
        // object.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // back: a hint first, a second press within 2 s leaves
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Only a toast on the first press; the second press follows at once, well inside 2 s.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());

        // once closed its title bar no longer follows the city
        controller.pause().stop().destroy();
        // city still refers to the destroyed screen's view, so its text can be read after the
        // switch.
        DPApplication.instance().cityConfig().switchCity(new City(3, "杭州"));
        assertEquals("北京", city.getText().toString());
    }
}
