package com.dianping.wed.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.model.City;
import com.dianping.util.ViewUtils;
import com.dianping.widget.view.NovaTextView;

import java.util.ArrayList;

/**
 * A titled grid of cities, COLUMN_COUNT to a row. Each cell shows a city's name, carries the City
 * as its tag and calls the given listener when tapped.
 */
public class CityGridLayoutView extends LinearLayout {

    private static final int COLUMN_COUNT = 4;

    private final TextView titleView;

    public CityGridLayoutView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = ViewUtils.dip2px(context, 10);
        setPadding(padding, 0, padding, padding);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleView.setTextColor(0xFF999999);
        titleView.setPadding(0, padding, 0, padding / 2);
        addView(titleView);
    }

    /**
     * Shows title and one cell per city of cityList; a null list shows the title alone. limit is
     * not applied: the grid lists every city it is given, as its title "全部城市" says. elementName
     * is the cells' statistics name; categoryID is not needed to draw the grid.
     */
    public void setItems(String title, ArrayList<City> cityList, View.OnClickListener listener, int limit,
                         String elementName, int categoryID) {
        titleView.setText(title);
        removeViews(1, getChildCount() - 1);
        if (cityList == null) {
            return;
        }
        Context context = getContext();
        int gap = ViewUtils.dip2px(context, 4);
        LinearLayout row = null;
        for (int i = 0; i < cityList.size(); i++) {
            if (i % COLUMN_COUNT == 0) {
                row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            City city = cityList.get(i);
            NovaTextView cell = new NovaTextView(context);
            cell.setText(city.name());
            cell.setTag(city);
            cell.setGAString(elementName);
            cell.setOnClickListener(listener);
            cell.setGravity(Gravity.CENTER);
            cell.setSingleLine(true);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            cell.setTextColor(0xFF333333);
            cell.setBackgroundColor(Color.WHITE);
            LayoutParams params = new LayoutParams(0, ViewUtils.dip2px(context, 40), 1f);
            params.setMargins(gap, gap, gap, gap);
            row.addView(cell, params);
        }
        // Empty cells keep the last row's cities as wide as the others.
        int rest = cityList.size() % COLUMN_COUNT;
        for (int i = rest == 0 ? COLUMN_COUNT : rest; i < COLUMN_COUNT; i++) {
            LayoutParams params = new LayoutParams(0, ViewUtils.dip2px(context, 40), 1f);
            params.setMargins(gap, gap, gap, gap);
            row.addView(new View(context), params);
        }
    }
}
