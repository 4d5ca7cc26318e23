/*
 * Builds the settings cell: a data-saving switch for images, cache clearing, network diagnosis,
 * feedback, logout, and a debug entry in debug builds. Taps are routed by view id in onClick,
 * while the switch reports through onSwitch, which stores 1 or 0 through WedSettingUtils. Cache
 * clearing runs in an AsyncTask that shows progress on the host activity; logout asks for
 * confirmation, then logs out and backs out of the screen.
 */
package com.dianping.wed.agent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dianping.app.Environment;
import com.dianping.base.app.NovaActivity;
import com.dianping.base.app.loader.CellAgent;
import com.dianping.cache.DPCache;
import com.dianping.dataservice.cache.CacheService;
import com.dianping.wed.R;
import com.dianping.wed.activity.SettingsActivity;
import com.dianping.wed.utils.WedSettingUtils;
import com.dianping.wed.widget.SettingItemView;
import com.dianping.widget.view.NovaButton;

public class SettingAgent extends CellAgent implements View.OnClickListener,SettingItemView.OnSettingSwitchListener{
	
	LinearLayout layoutDebug;
	public SettingAgent(Object host) {
		super(host);
		initViews();
	}
	void initViews(){
		View viewAgent = LayoutInflater.from(getContext()).inflate(R.layout.dpwed_agent_setting, getParentView(),false);
		
		SettingItemView picSwitchItem = (SettingItemView) viewAgent.findViewById(R.id.dpwed_setting_item_picswitch);
		picSwitchItem.setTitle("省流量");
		picSwitchItem.setOnClickListener(this);
		// The switch starts checked only when the stored value is "1", the same value onSwitch
		// writes when enabled.
		picSwitchItem.setToggleStyle(true, this, "1".equals(WedSettingUtils.picSwitch(getContext())));
		
		SettingItemView clearCacheItem = (SettingItemView) viewAgent.findViewById(R.id.dpwed_setting_item_clearcache);
		clearCacheItem.setTitle("清除缓存");
		clearCacheItem.setOnClickListener(this);
		
		SettingItemView networkItem = (SettingItemView) viewAgent.findViewById(R.id.dpwed_setting_item_network);
		networkItem.setTitle("诊断网络");
		networkItem.setOnClickListener(this);
		
		SettingItemView feedbackItem = (SettingItemView) viewAgent.findViewById(R.id.dpwed_setting_item_feedback);
		feedbackItem.setTitle("吐槽一下");
		feedbackItem.setOnClickListener(this);
		
		NovaButton buttonLogout = (NovaButton) viewAgent.findViewById(R.id.dpwed_setting_agent_logout);
		buttonLogout.setOnClickListener(this);
		// The logout button is hidden for anonymous users, so logout() is reached only while
		// logged in.
		if(!isLogined()){
			buttonLogout.setVisibility(View.GONE);
		}
		
		// In non-debug builds layoutDebug stays null and the debug row keeps its layout
		// visibility.
		if(Environment.isDebug()){
			layoutDebug = (LinearLayout) viewAgent.findViewById(R.id.layout_setting_debug);
			layoutDebug.setVisibility(View.VISIBLE);
			SettingItemView debugItem = (SettingItemView) viewAgent.findViewById(R.id.dpwed_setting_item_debug);
			debugItem.setTitle("调试面板");
			debugItem.setOnClickListener(this);
		}
		
		addCell("", viewAgent);
	}
	protected void doClearCache() {
        new ClearCacheTask(getContext()).execute();
    }
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.dpwed_setting_item_clearcache){
			doClearCache();
		}else if (v.getId() == R.id.dpwed_setting_item_network){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://networkdiagnose"));
			startActivity(intent);
		}else if (v.getId() == R.id.dpwed_setting_item_feedback){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://feedback"));
			startActivity(intent);
		}else if(v.getId() == R.id.dpwed_setting_agent_logout){
			logout();
		}
		
		// Checked outside the else-if chain. isDebug() guards it, so the debug row opens its
		// screen only in debug builds.
		if(Environment.isDebug()&&v.getId() == R.id.dpwed_setting_item_debug){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://debug"));
			startActivity(intent);
		}
		
	}
	
	
	
	public void logout(){
		// Only the positive button logs out; the negative button just closes the dialog.
		new AlertDialog.Builder(getContext())
			.setTitle("提示").setMessage("确认退出该账号吗？")
			.setPositiveButton("退出", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					doLogout();
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.show();
	}
	
	void doLogout(){
		accountService().logout();
		// Leaves the screen after logout only when the host is a NovaActivity; otherwise the
		// screen stays open.
		if(getContext() instanceof NovaActivity){
			((NovaActivity) getContext()).onBackPressed();
		}
	}

	@Override
	public void onSwitch(boolean isChecked) {
		if (isChecked) {
			// Writes 1 or 0, which initViews compares against "1" on the next build.
			WedSettingUtils.setPicSwitch(1, getContext());
		} else {
			WedSettingUtils.setPicSwitch(0, getContext());
		}
		
		
	}
	
	/**
	 * Shows a progress dialog on the UI thread, clears the image cache service and both DPCache
	 * layers in the background, then dismisses the dialog and shows a toast. doInBackground always
	 * returns true, so onPostExecute always reports success.
	 */
	private class ClearCacheTask extends AsyncTask<Void, Integer, Boolean> {

        private Context context;
        /**
         * Cast from the outer context when the task is created, so the host must be a
         * SettingsActivity.
         */
        SettingsActivity activity = (SettingsActivity)getContext();

        public ClearCacheTask(Context con) {
            this.context = con;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ((CacheService) activity.getService("image_cahce")).clear();
            DPCache.getInstance().clearMemoryCache();
            DPCache.getInstance().clearFileCache();
            return true;
        }

        @Override
        protected void onPreExecute() {
        	activity.showProgressDialog("正在清除...");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            activity.dismissDialog();
            Toast.makeText(context, "清除成功", Toast.LENGTH_SHORT).show();
        }

    }

}
