/*
 * Builds a scrolling calendar. init turns the date range into a list of first-of-month Calendars,
 * and MonthAdapter binds each one to a reusable MonthView of six week rows. Every cell keeps its
 * day's midnight Date as its tag and shares one click listener, which updates selectedCal, redraws
 * through the adapter and then calls the listener. minCal, maxCal, today and selectedCal are read
 * by the range test and by every bind, so init must run before a selection is set or a cell is
 * drawn.
 */
package com.dianping.wed.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A vertical list of month grids from the month of minDate to the month of maxDate, weeks starting
 * on Sunday. Days from minDate's day (inclusive) to maxDate (exclusive) can be chosen; tapping one
 * selects it and tells the OnDateSelectedListener. Dates handed out are at midnight, local time.
 */
public class CalendarPickerView extends ListView {

    public enum SelectionMode {
        /**
         * One date at a time; choosing another replaces it.
         */
        SINGLE
    }

    public interface OnDateSelectedListener {
        void onDateSelected(Date date);

        void onDateUnselected(Date date);
    }

    /**
     * Sunday comes first, matching the Sunday on which bind starts each grid.
     */
    private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};

    private final MonthAdapter adapter = new MonthAdapter();
    /**
     * First day of each month shown.
     */
    private final List<Calendar> months = new ArrayList<Calendar>();
    private final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy年M月", Locale.CHINA);
    private Calendar minCal;
    private Calendar maxCal;
    private Calendar today;
    private Calendar selectedCal;
    private OnDateSelectedListener onDateSelectedListener;

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        // A transparent selector keeps a tapped month row from being highlighted; the selection
        // shows only in the cells.
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Shows the months from minDate to maxDate with nothing selected. minDate must lie before
     * maxDate.
     */
    public FluentInitializer init(Date minDate, Date maxDate) {
        if (minDate == null || maxDate == null || !minDate.before(maxDate)) {
            throw new IllegalArgumentException("minDate must be before maxDate: " + minDate + ", " + maxDate);
        }
        minCal = dayOf(minDate);
        // maxCal keeps maxDate's time of day, so a day stays in range while its midnight lies
        // before that moment: with maxDate at 09:00 that day is selectable, but with maxDate at
        // exactly midnight it is not.
        maxCal = Calendar.getInstance();
        maxCal.setTime(maxDate);
        today = dayOf(new Date());
        // A new range drops any earlier selection, and setAdapter below rebuilds every month view.
        selectedCal = null;
        months.clear();
        Calendar month = (Calendar) minCal.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        // Adds each month whose first day lies before maxDate. From day 15 of one month to day 1
        // two months later at midnight gives two months; at 10:00 on that day it gives three.
        while (month.before(maxCal)) {
            months.add((Calendar) month.clone());
            month.add(Calendar.MONTH, 1);
        }
        Logr.d("init: %d months from %s to %s", months.size(), minDate, maxDate);
        setAdapter(adapter);
        return new FluentInitializer();
    }

    public class FluentInitializer {

        /**
         * SelectionMode has only SINGLE, so the mode is not stored.
         */
        public FluentInitializer inMode(SelectionMode mode) {
            return this;
        }

        /**
         * Selects date's day and scrolls to its month. A date outside the range is not selected.
         */
        public FluentInitializer withSelectedDate(Date date) {
            if (date != null) {
                Calendar day = dayOf(date);
                if (isInRange(day)) {
                    selectedCal = day;
                    // Redraws the visible months so the new selection shows.
                    adapter.notifyDataSetChanged();
                    // Moves the list to the row of the selected month.
                    setSelection(monthIndex(day));
                } else {
                    Logr.d("withSelectedDate: %s is outside the range, nothing selected", date);
                }
            }
            return this;
        }
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        onDateSelectedListener = listener;
    }

    /**
     * Midnight of date in the device's default time zone, so days compare with before() regardless
     * of the time of day.
     */
    private static Calendar dayOf(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * False when either argument is null, so a null selectedCal selects no cell.
     */
    private static boolean sameDay(Calendar a, Calendar b) {
        return a != null && b != null && a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    private boolean isInRange(Calendar day) {
        // Inclusive at minCal, exclusive at maxCal.
        return !day.before(minCal) && day.before(maxCal);
    }

    private int monthIndex(Calendar day) {
        // Counts from months.get(0), which always exists because minDate lies before maxDate. With
        // that month November and day in February of the next year, MONTH being zero-based, 1·12 +
        // 1 − 10 = 3, the fourth row.
        Calendar first = months.get(0);
        return (day.get(Calendar.YEAR) - first.get(Calendar.YEAR)) * 12 + day.get(Calendar.MONTH) - first.get(Calendar.MONTH);
    }

    private final OnClickListener cellClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            CalendarCellView cell = (CalendarCellView) v;
            // Cells outside the range or outside the month do nothing when tapped.
            if (!cell.isSelectable()) {
                return;
            }
            Date date = (Date) cell.getTag();
            Logr.d("cell clicked: %s", date);
            // Read before selectedCal is replaced. Tapping the selected day again sends
            // onDateSelected alone, without onDateUnselected.
            Date old = selectedCal == null ? null : selectedCal.getTime();
            selectedCal = dayOf(date);
            adapter.notifyDataSetChanged();
            if (onDateSelectedListener != null) {
                // The old day is reported as unselected before the new day is reported as
                // selected.
                if (old != null && !old.equals(date)) {
                    onDateSelectedListener.onDateUnselected(old);
                }
                onDateSelectedListener.onDateSelected(date);
            }
        }
    };

    private class MonthAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return months.size();
        }

        @Override
        public Object getItem(int position) {
            return months.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled MonthView; bind resets every cell, so nothing from its earlier
            // month remains.
            MonthView view = convertView instanceof MonthView ? (MonthView) convertView : new MonthView(parent.getContext());
            view.bind(months.get(position));
            return view;
        }
    }

    /**
     * A month title, the week-day names and six weeks of day cells; weeks without a day of the
     * month are hidden.
     */
    private class MonthView extends LinearLayout {

        private final TextView titleView;
        /**
         * Six rows fit any month: a 31-day month starting on a Saturday reaches the sixth week.
         */
        private final LinearLayout[] weekRows = new LinearLayout[6];
        private final CalendarCellView[][] cells = new CalendarCellView[6][7];

        MonthView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            int padding = ViewUtils.dip2px(context, 8);
            setPadding(padding, padding, padding, padding);
            titleView = new TextView(context);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextColor(0xFF333333);
            titleView.setPadding(0, padding, 0, padding);
            addView(titleView);
            LinearLayout header = new LinearLayout(context);
            for (String name : WEEK_DAYS) {
                TextView dayName = new TextView(context);
                dayName.setGravity(Gravity.CENTER);
                dayName.setText(name);
                dayName.setTextColor(0xFF999999);
                header.addView(dayName, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            addView(header);
            int cellHeight = ViewUtils.dip2px(context, 44);
            for (int w = 0; w < 6; w++) {
                weekRows[w] = new LinearLayout(context);
                for (int d = 0; d < 7; d++) {
                    cells[w][d] = new CalendarCellView(context);
                    cells[w][d].setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    cells[w][d].setOnClickListener(cellClickListener);
                    // Width 0 with weight 1 gives the seven cells equal widths.
                    weekRows[w].addView(cells[w][d], new LayoutParams(0, cellHeight, 1f));
                }
                addView(weekRows[w]);
            }
        }

        void bind(Calendar month) {
            titleView.setText(monthFormat.format(month.getTime()));
            Calendar day = (Calendar) month.clone();
            // Steps back to the Sunday on or before the first of the month. DAY_OF_WEEK is 1 for
            // Sunday, so a month starting on a Wednesday (4) moves 1 − 4 = −3 days.
            day.add(Calendar.DATE, Calendar.SUNDAY - day.get(Calendar.DAY_OF_WEEK));
            for (int w = 0; w < 6; w++) {
                boolean hasDay = false;
                for (int d = 0; d < 7; d++) {
                    CalendarCellView cell = cells[w][d];
                    // Only the month field is compared; 42 days starting at most six days before
                    // the first cannot reach the same month in another year.
                    boolean inMonth = day.get(Calendar.MONTH) == month.get(Calendar.MONTH);
                    hasDay |= inMonth;
                    cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
                    // The tag is the day's midnight Date that the click listener reads.
                    cell.setTag(day.getTime());
                    cell.setCurrentMonth(inMonth);
                    cell.setSelectable(inMonth && isInRange(day));
                    cell.setToday(sameDay(day, today));
                    // The inMonth check keeps a selected day from also showing in a neighbouring
                    // month's leading or trailing cells.
                    cell.setSelected(inMonth && sameDay(day, selectedCal));
                    day.add(Calendar.DATE, 1);
                }
                // A row holding only days of other months collapses, for example the sixth row
                // when the month ends in the fifth.
                weekRows[w].setVisibility(hasDay ? VISIBLE : GONE);
            }
        }
    }
}
