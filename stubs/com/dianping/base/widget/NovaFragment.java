/** Stand-in for the framework's fragment base: a support Fragment with the app's services (stubs/, not the real framework). */
package com.dianping.base.widget;

import android.support.v4.app.Fragment;

import com.dianping.app.CityConfig;
import com.dianping.app.DPApplication;
import com.dianping.dataservice.mapi.MApiService;

public class NovaFragment extends Fragment {

    public CityConfig cityConfig() {
        return DPApplication.instance().cityConfig();
    }

    public int cityId() {
        return cityConfig().currentCity().id();
    }

    public MApiService mapiService() {
        return DPApplication.instance().mapiService();
    }
}
