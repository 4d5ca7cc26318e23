package com.dianping.wed.agent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.dianping.base.app.loader.CellAgent;
import com.dianping.wed.R;
import com.dianping.widget.view.NovaLinearLayout;

public class MineSaleAgent extends CellAgent implements View.OnClickListener {
	public MineSaleAgent(Object host) {
		super(host);
	}

	@Override
	public void onAgentChanged(Bundle bundle) {
		super.onAgentChanged(bundle);
		// Clearing first means each change notification replaces the cell instead of appending
		// another copy.
		removeAllCells();
		initViews();
	};

	void initViews() {
		final View list = LayoutInflater.from(getContext()).inflate(R.layout.dpwed_agent_mine_sale, getParentView(), false);
		final NovaLinearLayout layoutTuan = (NovaLinearLayout) list.findViewById(R.id.dpwed_mine_layout_tuan);
		layoutTuan.setGAString("mytuan");
		layoutTuan.setOnClickListener(this);

		final NovaLinearLayout layoutOrders = (NovaLinearLayout) list.findViewById(R.id.dpwed_mine_layout_quan);
		layoutOrders.setGAString("myvoucher");
		layoutOrders.setOnClickListener(this);

		addCell("", list);
	}

	@Override
	public void onClick(final View v) {
		// A click from any view other than these two rows is ignored.
		if (v.getId() == R.id.dpwed_mine_layout_tuan) {
			final Intent view = new Intent(Intent.ACTION_VIEW,
					Uri.parse("dpwed://web?url=http://m.dianping.com/tuan/receiptlist"));
			startActivity(view);
		} else if (v.getId() == R.id.dpwed_mine_layout_quan) {
			final Intent view = new Intent(Intent.ACTION_VIEW,
					Uri.parse("dpwed://web?url=http://m.dianping.com/tuan/couponlist"));
			startActivity(view);
		}
	}
}
