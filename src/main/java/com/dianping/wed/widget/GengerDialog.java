/*
 * Bottom-anchored dialog that shows a WheelView with two fixed gender labels and is dismissed by
 * touching outside it. Only the one-argument constructor builds this content; the themed
 * constructor alone leaves the dialog empty. The adapter serves items straight from the gender
 * array.
 */
package com.dianping.wed.widget;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dianping.base.widget.wheel.adapter.WheelViewAdapter;
import com.dianping.base.widget.wheel.widget.WheelView;
import com.dianping.util.ViewUtils;
import com.dianping.wed.R;
import com.dianping.widget.view.NovaTextView;

public class GengerDialog extends Dialog {

	WheelView wheelView;
	/**
	 * Wheel positions 0 and 1 map to these entries in order.
	 */
	String[] gender = new String[] { "男", "女" };

	public GengerDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	public GengerDialog(Context context) {
		this(context, R.style.wheeldialog);
		initDialog();
	}

	void initDialog() {
		View group = LayoutInflater.from(getContext())
				.inflate(R.layout.dpwed_dialog_gender, null, false);
		setCanceledOnTouchOutside(true);
		if (getWindow() != null) {
			getWindow().setGravity(Gravity.BOTTOM);
			getWindow().setWindowAnimations(R.style.wheeldialoganimation);
		}

		wheelView = (WheelView) group.findViewById(R.id.dpwed_wheelview_gender);
		// Makes the wheel as wide as the screen.
		wheelView.getLayoutParams().width = ViewUtils
				.getScreenWidthPixels(getContext());
		wheelView.setCenterDrawable(R.drawable.dpwed_wheelview_center_bg);
		wheelView.setViewAdapter(new WheelViewAdapter() {

			// The label list never changes, so observers need no registration.
			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
			}

			@Override
			public View getItem(int index, View convertView, ViewGroup parent) {
				View view = convertView;
				// Reuses convertView when the wheel supplies one. The inflated layout's root must
				// be a NovaTextView for the cast to work.
				if (view == null) {
					view = LayoutInflater
							.from(getContext())
							.inflate(R.layout.dpwed_wheelview_textview, parent, false);
				}
				((NovaTextView) view).setText(gender[index]);
				return view;
			}

			@Override
			public View getEmptyItem(View convertView, ViewGroup parent) {
				return null;
			}

			@Override
			public int getItemsCount() {
				return gender.length;
			}
		});
		super.setContentView(group);
	}

	

}
