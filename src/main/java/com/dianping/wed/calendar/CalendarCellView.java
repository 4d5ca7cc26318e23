package com.dianping.wed.calendar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One day of CalendarPickerView. Its look follows its state: selected days are white on the app's
 * pink, today is pink, days that cannot be chosen are light grey, and cells outside the month are
 * blank.
 */
public class CalendarCellView extends TextView {

    private static final int ACCENT = 0xFFFF6F8F;

    private boolean selectable;
    private boolean currentMonth;
    private boolean today;

    public CalendarCellView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        updateLook();
    }

    public boolean isCurrentMonth() {
        return currentMonth;
    }

    public void setCurrentMonth(boolean currentMonth) {
        this.currentMonth = currentMonth;
        updateLook();
    }

    public void setToday(boolean today) {
        this.today = today;
        updateLook();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        updateLook();
    }

    private void updateLook() {
        setVisibility(currentMonth ? VISIBLE : INVISIBLE);
        setEnabled(selectable);
        boolean selected = isSelected();
        setBackgroundColor(selected ? ACCENT : Color.TRANSPARENT);
        if (selected) {
            setTextColor(Color.WHITE);
        } else if (!selectable) {
            setTextColor(0xFFCCCCCC);
        } else {
            setTextColor(today ? ACCENT : 0xFF333333);
        }
    }
}
