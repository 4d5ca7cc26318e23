/*
 * Sets up app-wide services when the process starts and on lifecycle changes, and lazily holds one
 * shared WedAccountService for the rest of the app. onCreate runs the base setup first, then
 * starts push, enables the phone status receiver, installs the web analytics bridge and web
 * environment, and starts the image pull service. On each resume it pings the monitor service over
 * UDP and registers the same analytics helper again. On stop it shuts down the WeChat card helper
 * before the base class stops.
 */
package com.dianping.wed.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.dianping.app.DPApplication;
import com.dianping.base.app.NovaApplication;
import com.dianping.base.push.pushservice.PhoneStatusReceiver;
import com.dianping.base.push.pushservice.Push;
import com.dianping.base.push.pushservice.UdpPing;
import com.dianping.base.thirdparty.wxapi.WeiXinCard;
import com.dianping.base.web.util.WebUtils;
import com.dianping.monitor.MonitorService;
import com.dianping.wed.service.PullImageService;
import com.dianping.wed.utils.WedAccountService;
import com.dianping.widget.view.GAHelper;
import com.dianping.zeus.utils.ZeusGaWrapper;

/**
 * 婚礼纪Application, 主要管理一些全局的状态.
 *
 */
public class NovaWedApplication extends NovaApplication {
    WedAccountService wedAccountService;

    @Override
	public void onCreate() {
		super.onCreate();
		Push.startPushService(this);
		this.enablePhoneStatusReceiver();
		initZeusCore();
		PullImageService.start(this);
	}

	@Override
	public void onApplicationStart() {
		super.onApplicationStart();
	}

	@Override
	public void onApplicationResume() {
		super.onApplicationResume();
		// The interval is 3600 * 1000 = 3,600,000, which is one hour when read as milliseconds.
		UdpPing.ping(3600 * 1000, (MonitorService) getService("monitor"));
		initZeusGa();
	}

	@Override
	public void onApplicationStop() {
		WeiXinCard.instance().uninit();
		super.onApplicationStop();
	}

	private void initZeusCore() {
		initZeusGa();
		WebUtils.initWebEnvironment();
	}

	private ZeusGaWrapper.IZeusGaHelper mZeusGaHelper;

	/**
	 * The helper is built only once, so the calls from onCreate and from every resume reuse the
	 * same instance but hand it to ZeusGaWrapper each time.
	 */
	private void initZeusGa() {
		if (mZeusGaHelper == null) {
			mZeusGaHelper = new ZeusGaWrapper.IZeusGaHelper() {
				@Override
				public void ga(Context context, String eventId, String nodeName,
							   int keyId, String action) {
					GAHelper.instance().contextStatisticsEvent(context, eventId, nodeName, keyId, action);
				}

				@Override
				public void pv(long time, String command, int network, int tunnel, int code, int requestBytes,
							   int responseBytes, int responseTime) {
					// The monitor service is looked up on every pv call through the global
					// DPApplication instance, not through this object.
					MonitorService ms = (MonitorService) DPApplication.instance().getService("monitor");
					ms.pv(time, command, network, tunnel, code, requestBytes, responseBytes, responseTime);
				}
			};
		}
		ZeusGaWrapper.setZeusGaHelper(mZeusGaHelper);
	}

    private void enablePhoneStatusReceiver() {
        PackageManager packageManager = getPackageManager();
        // DONT_KILL_APP keeps the running process alive while the receiver's enabled state
        // changes.
        packageManager.setComponentEnabledSetting(new ComponentName(this, PhoneStatusReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Built on the first call with this application as its argument, then reused on later calls.
     */
    public WedAccountService getWedAccountService() {
        if (wedAccountService == null) {
            wedAccountService = new WedAccountService(this);
        }
        return wedAccountService;
    }
}
