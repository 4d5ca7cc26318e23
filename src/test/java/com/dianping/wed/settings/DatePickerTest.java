/*
 * Saves a wedding date through the account service, opens the date picker and collects the
 * current-month day cells by walking the view tree. The first test checks that a future saved date
 * is preselected and that tapping a day finishes the picker with RESULT_OK and that day as a date
 * string. The second checks that a saved date in the past selects today instead, that only today
 * and later days are selectable, and that the calendar adapter holds 13 items.
 */
package com.dianping.wed.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.wed.AppTestCase;
import com.dianping.wed.R;
import com.dianping.wed.app.NovaWedApplication;
import com.dianping.wed.calendar.CalendarCellView;
import com.dianping.wed.calendar.CalendarPickerView;

import org.junit.Test;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DatePickerTest extends AppTestCase {

    @Test
    public void tappedDayReturnsAsDate() {
        LocalDate today = LocalDate.now();
        // Three days ahead lies inside the selectable range, so the saved date itself is expected
        // to be the one selected cell.
        saveWeddingDate(today.plusDays(3));
        Activity picker = open("dpwed://datepicker").get();
        List<CalendarCellView> cells = days(picker.getWindow().getDecorView());
        assertEquals(Collections.singletonList(today.plusDays(3)), selected(cells));

        // The last collected cell is the latest current-month day shown; its date comes back in
        // LocalDate's yyyy-MM-dd form.
        CalendarCellView tapped = cells.get(cells.size() - 1);
        tapped.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(day(tapped).toString(), shadowOf(picker).getResultIntent().getStringExtra("date"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void rangeRunsFromTodayAndAPastSavedDateSelectsToday() {
        LocalDate today = LocalDate.now();
        // Forty days back is before today, so the selection falls back to today rather than to the
        // saved day.
        saveWeddingDate(today.minusDays(40));
        Activity picker = open("dpwed://datepicker").get();
        List<CalendarCellView> cells = days(picker.getWindow().getDecorView());
        assertEquals(Collections.singletonList(today), selected(cells));
        for (CalendarCellView cell : cells) {
            // The day is the assertion message, so a failure names the cell; a cell must be
            // selectable exactly when it is not before today.
            assertEquals(day(cell).toString(), !day(cell).isBefore(today), cell.isSelectable());
        }
        assertEquals(13, ((CalendarPickerView) picker.findViewById(R.id.dpwed_calendar_view)).getAdapter().getCount());
    }

    /**
     * WedTime is written as LocalDate.toString() inside JSON handed to DPObject, with HasWedTime
     * set to "1".
     */
    private static void saveWeddingDate(LocalDate date) {
        ((NovaWedApplication) DPApplication.instance()).getWedAccountService()
                .updateWeddingDate(new DPObject("{\"HasWedTime\":\"1\",\"WedTime\":\"" + date + "\"}"));
    }

    /** The laid-out day cells of the shown months. */
    private static List<CalendarCellView> days(View view) {
        List<CalendarCellView> out = new ArrayList<>();
        // Cells outside the current month are skipped, so filler days of neighbouring months count
        // neither as tappable nor as selected.
        if (view instanceof CalendarCellView && ((CalendarCellView) view).isCurrentMonth()) {
            out.add((CalendarCellView) view);
        }
        // Depth-first in child order, so the list follows layout order and its last element is the
        // latest day shown.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(days(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static List<LocalDate> selected(List<CalendarCellView> cells) {
        List<LocalDate> out = new ArrayList<>();
        for (CalendarCellView cell : cells) {
            if (cell.isSelected()) {
                out.add(day(cell));
            }
        }
        return out;
    }

    private static LocalDate day(CalendarCellView cell) {
        // The tag holds a java.util.Date; converting it in the system zone makes it comparable
        // with LocalDate.now().
        return ((Date) cell.getTag()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
