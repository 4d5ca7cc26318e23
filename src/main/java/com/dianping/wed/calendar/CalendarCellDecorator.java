package com.dianping.wed.calendar;

import java.util.Date;

/**
 * Implement this interface if you want to provide additional formatting to the
 * cell.
 */
public interface CalendarCellDecorator {
    /**
     * This method is called every time the cell is shown for the given date.
     */
    void decorate(CalendarCellView cellView, Date date);
}
