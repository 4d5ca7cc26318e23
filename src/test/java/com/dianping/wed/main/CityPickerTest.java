/*
 * Opens the city picker by its dpwed link and checks both ways out of it. Tapping a listed city
 * makes it the current city, sets the isPickCity flag in the wed_usercity preferences, and returns
 * the city as the activity result. Pressing back, even when the city list request fails, falls
 * back to city 1. Each test first clears CityUtils' static cities field by reflection, so the list
 * is fetched as on a first start.
 */
package com.dianping.wed.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;

import com.dianping.app.DPApplication;
import com.dianping.content.CityUtils;
import com.dianping.model.City;
import com.dianping.wed.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

/** dpwed://selectcity: the cities of getwedcityinfo.bin; the one picked becomes the current city and the result. */
public class CityPickerTest extends AppTestCase {

    /** A first start: no city list known yet (the list is kept in memory for the whole run). */
    static void forgetCities() throws Exception {
        // The field name must match CityUtils, or getDeclaredField throws NoSuchFieldException.
        // Because the field is static, the null receiver in set is accepted.
        Field cities = CityUtils.class.getDeclaredField("cities");
        cities.setAccessible(true);
        cities.set(null, null);
    }

    static String pickedCity(Activity picker) {
        // Fails first when the picker did not finish with RESULT_OK; only then is the City
        // parcelable read from the city extra.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return ((City) shadowOf(picker).getResultIntent().getParcelableExtra("city")).name();
    }

    @Test
    public void pickingACitySwitchesStoresAndReturnsIt() throws Exception {
        forgetCities();
        Activity picker = open("dpwed://selectcity").get();
        // The loading dialog must already be closed, so the list request has ended before the
        // texts are read.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(picker.getWindow().getDecorView()).containsAll(List.of("全部城市", "上海", "北京", "杭州", "广州")));
        Kit.tap(picker.getWindow().getDecorView(), "杭州");
        City current = DPApplication.instance().cityConfig().currentCity();
        assertEquals(3, current.id());
        assertEquals("杭州", current.name());
        assertEquals("1", picker.getSharedPreferences("wed_usercity", Context.MODE_PRIVATE).getString("isPickCity", "0"));
        assertEquals("杭州", pickedCity(picker));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void backWithoutACityTakesTheDefaultOneEvenWhenTheListFails() throws Exception {
        forgetCities();
        // Under the /down prefix the server answers with a not-found page, so the city list
        // request fails.
        Kit.pointAt(server.url() + "/down");
        Activity picker = open("dpwed://selectcity").get();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        // City 1, 上海, is the default taken when back is pressed without a pick. It is also what
        // the result returns.
        assertEquals(1, DPApplication.instance().cityConfig().currentCity().id());
        assertEquals("上海", pickedCity(picker));
        assertTrue(picker.isFinishing());
    }
}
