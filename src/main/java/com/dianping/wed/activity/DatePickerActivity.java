/*
 * Lets the user pick one date between today and a year from now and returns it to the caller.
 * onCreate reads any saved date from the account service and sets up the calendar. Each selection
 * goes back as a "yyyy-MM-dd" string under the "date" extra with RESULT_OK.
 */
package com.dianping.wed.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dianping.base.app.NovaActivity;
import com.dianping.wed.R;
import com.dianping.wed.app.NovaWedApplication;
import com.dianping.wed.calendar.CalendarPickerView;
import com.dianping.wed.utils.WedAccountService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerActivity extends NovaActivity implements CalendarPickerView.OnDateSelectedListener {
	
	final String FORMAT = "yyyy-MM-dd";
	
	CalendarPickerView calendarPickerView;

	WedAccountService wedAccountService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dpwed_activity_datepicker);
		// The account service is taken only when the application is a NovaWedApplication.
		if (getApplication() instanceof NovaWedApplication)
			wedAccountService = ((NovaWedApplication) getApplication()).getWedAccountService();
		
		Date lastDate = null;
		if (wedAccountService.isSetting())
			lastDate = wedAccountService.getDate();
		
		// Upper bound of the selectable range: the current moment plus one calendar year.
		Calendar nextYear = Calendar.getInstance();
		nextYear.add(Calendar.YEAR, 1);

		calendarPickerView = (CalendarPickerView) findViewById(R.id.dpwed_calendar_view);
		
		// Selectable range runs from now to one year ahead; the saved wedding date is preselected
		// when the account service has one from today on, otherwise today.
		calendarPickerView.init(Calendar.getInstance().getTime(), nextYear.getTime())
			.inMode(CalendarPickerView.SelectionMode.SINGLE)
			.withSelectedDate(lastDate == null || lastDate.before(new Date()) ? new Date() : lastDate);
		calendarPickerView.setOnDateSelectedListener(this);
		
	}

	/**
	 * Formats with FORMAT, so the result is a four-digit year, two-digit month and two-digit day
	 * joined by hyphens. The result is set before onBackPressed closes the screen.
	 */
	@Override
	public void onDateSelected(Date date) {
		Intent intent = new Intent();
		
		SimpleDateFormat fmt = new SimpleDateFormat(FORMAT);
		
		String chooseDate = fmt.format(date);
		
		intent.putExtra("date", chooseDate);
		setResult(RESULT_OK, intent);
		
		onBackPressed();
	}

	@Override
	public void onDateUnselected(Date date) {
	}
}
