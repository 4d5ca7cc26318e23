/*
 * Builds the logged-out header cell: the constructor inflates one layout, makes this agent the
 * click listener of each clickable view in it, and adds the layout as a single cell. onClick
 * dispatches on view id. Settings, sign-up and login each open an app-scheme deep link with
 * startActivity. The two third-party login buttons open a web login screen with
 * startActivityForResult under REQUESTCODE.
 */
package com.dianping.wed.agent;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.dianping.base.app.loader.CellAgent;
import com.dianping.base.share.business.ThirdLoginUrl;
import com.dianping.base.widget.CustomImageButton;
import com.dianping.wed.R;
import com.dianping.widget.view.NovaButton;

public class MineLoginAgent extends CellAgent implements View.OnClickListener {
	/**
	 * Request code shared by both third-party login launches. Results for it arrive in
	 * onActivityResult, which only forwards them to the superclass.
	 */
	public final static int REQUESTCODE = 1001;

	NovaButton buttonLogin;
	NovaButton buttonRegister;
	CustomImageButton settingView;

	public MineLoginAgent(Object host) {
		super(host);
		initViews();
	}

	void initViews() {
		// Inflated with attachToRoot set to false, so the view joins the container only when
		// addCell hands it over.
		final View v = LayoutInflater.from(getContext()).inflate(R.layout.dpwed_agent_mine_login, getParentView(), false);

		settingView = (CustomImageButton) v.findViewById(R.id.dpwed_mine_login_setting);
		settingView.setOnClickListener(this);
		settingView.setGAString("setup");

		buttonRegister = (NovaButton) v.findViewById(R.id.dpwed_mine_login_register);
		buttonRegister.setGAString("register");
		buttonLogin = (NovaButton) v.findViewById(R.id.dpwed_mine_login_login);
		buttonLogin.setGAString("login");
		buttonRegister.setOnClickListener(this);
		buttonLogin.setOnClickListener(this);

		// These two views are not kept in fields, and their ids are matched only inside onClick.
		v.findViewById(R.id.thirdlogin_qq).setOnClickListener(this);
		v.findViewById(R.id.thirdlogin_wechat).setOnClickListener(this);
	
		addCell("", v);
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.dpwed_mine_login_setting) {
			final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://setting"));
			startActivity(view);
		} else if (v.getId() == R.id.dpwed_mine_login_register) {
			final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://signup"));
			startActivity(view);
		} else if (v.getId() == R.id.dpwed_mine_login_login) {
			final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://login"));
			startActivity(view);
		} else if (v.getId() == R.id.thirdlogin_qq) {
			// The numeric argument selects which URL ThirdLoginUrl returns. The wechat branch
			// below differs from this one only in that argument.
			String url = ThirdLoginUrl.getThirdLoginUrl(32);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("dpwed://loginweb"));
			intent.putExtra("url", url);
			intent.putExtra("isFromNative", true);
			// REORDER_TO_FRONT brings an existing instance of the target activity forward instead
			// of stacking a second copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// Started for a result so the outcome comes back tagged with REQUESTCODE.
			super.startActivityForResult(intent, REQUESTCODE);
		} else if (v.getId() == R.id.thirdlogin_wechat) {// 使用LoginWeb
			String url = ThirdLoginUrl.getThirdLoginUrl(64);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("dpwed://loginweb"));
			intent.putExtra("url", url);
			intent.putExtra("isFromNative", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			super.startActivityForResult(intent, REQUESTCODE);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
