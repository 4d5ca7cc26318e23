/*
 * Shows a date picker dialog that starts on today's date and reports the chosen day as a
 * "yyyy-MM-dd" string. The constructor runs initDialog, which inflates the layout, sets up the
 * picker and wires both buttons to onClick before the dialog can be shown. On OK, onClick copies
 * the picker's year, month and day into a Calendar, formats it, passes the string to the listener
 * if one is set, then dismisses. Cancel, or a tap outside, only closes the dialog.
 */
package com.dianping.wed.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.dianping.wed.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WedDatePickerDialog extends Dialog implements View.OnClickListener {
    private DatePicker datePicker;
    private int CurrentYear;
    private int CurrentMonth;
    private int CurrentDay;
    private Calendar mCurrentCalendar;
    OnWedDatePickerClickListener dialogListner;
    Context context;
    private TextView Date_picker_ok;
    private TextView Date_picker_cancel;
    /**
     * Months come out one-based, so a picker month index of 2 prints as "03".
     */
    final String FORMAT = "yyyy-MM-dd";

    public WedDatePickerDialog(Context context) {
        // Theme 0 lets Dialog fall back to its default theme.
        this(context, 0);
    }

    public WedDatePickerDialog(Context context, int theme) {
        super(context, theme);
        initDialog();
    }


    void initDialog() {
        this.setCanceledOnTouchOutside(true);

        View v = LayoutInflater.from(getContext()).inflate(R.layout.dpwed_dialog_weddatepicker, null, false);

        datePicker = (DatePicker) v.findViewById(R.id.datePicker);
        Calendar calendar = Calendar.getInstance();
        CurrentYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, as DatePicker.init expects, so no adjustment is needed.
        CurrentMonth = calendar.get(Calendar.MONTH);
        CurrentDay = calendar.get(Calendar.DATE);
        // The change listener does nothing, so the picker's value is read only when OK is pressed.
        datePicker.init(CurrentYear, CurrentMonth, CurrentDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int CurrentYear, int CurrentMonth, int CurrentDay) {
            }
        });


        Date_picker_ok = (TextView) v.findViewById(R.id.date_picker_ok);
        Date_picker_ok.setOnClickListener(this);

        Date_picker_cancel = (TextView) v.findViewById(R.id.date_picker_cancel);
        Date_picker_cancel.setOnClickListener(this);

        super.setContentView(v);

    }


    public void show() {
        super.show();
    }

    public void setWedDatePickerClickListener(OnWedDatePickerClickListener dialoglistener) {
        this.dialogListner = dialoglistener;
    }

    /**
     * Receives the chosen date already formatted with FORMAT.
     */
    public interface OnWedDatePickerClickListener {
        public void refreshActivity(String date);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.date_picker_ok) {
            // getInstance starts from the current time; only the date fields are replaced, and the
            // time of day is dropped by the format.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, datePicker.getYear());
            calendar.set(Calendar.MONTH, datePicker.getMonth());
            calendar.set(Calendar.DATE, datePicker.getDayOfMonth());
            mCurrentCalendar = calendar;
            Date date = mCurrentCalendar.getTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT);
            String chooseDate = simpleDateFormat.format(date);
            // With no listener set, OK just closes the dialog.
            if (dialogListner != null) {
                dialogListner.refreshActivity(chooseDate);
            }
            dismiss();
        } else if (v.getId() == R.id.date_picker_cancel) {
            dismiss();
        }
    }

}
