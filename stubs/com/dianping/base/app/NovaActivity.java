/** Stand-in for the app framework's screen base: title bar, services, account and location events (stubs/, not the real framework). */
package com.dianping.base.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.dianping.accountservice.AccountListener;
import com.dianping.accountservice.AccountService;
import com.dianping.app.CityConfig;
import com.dianping.app.DPActivity;
import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.base.widget.TitleBar;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.model.City;
import com.dianping.model.Location;
import com.dianping.model.UserProfile;
import com.dianping.widget.view.GAHelper;
import com.dianping.widget.view.GAUserInfo;

/**
 * The title bar made by initCustomTitle() sits above the content: setContentView puts both in a
 * vertical LinearLayout. While the screen is alive it listens to the account and location
 * services: onAccountSwitched on each login and logout, onLocationChanged on each new location.
 */
public class NovaActivity extends DPActivity implements AccountListener, LocationListener {

    /** The title bar's left (back) button. */
    protected View leftTitleButton;
    /** Extra statistics info sent with page views. */
    protected GAUserInfo gaExtra = new GAUserInfo();

    private TitleBar titleBar;
    private int accountId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        titleBar = initCustomTitle();
        if (titleBar != null) {
            leftTitleButton = titleBar.getLeftView();
        }
        accountId = accountService().id();
        accountService().addListener(this);
        DPApplication.instance().locationService().addListener(this);
    }

    /** A screen that sets no content of its own still shows its title bar, as the framework's window title does. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (titleBar != null && titleBar.getParent() == null) {
            setContentView(new View(this));
        }
    }

    @Override
    protected void onDestroy() {
        accountService().removeListener(this);
        DPApplication.instance().locationService().removeListener(this);
        super.onDestroy();
    }

    protected TitleBar initCustomTitle() {
        return TitleBar.build(this, 100);
    }

    public TitleBar getTitleBar() {
        return titleBar;
    }

    @Override
    public void setContentView(int layoutResID) {
        LinearLayout root = newRoot();
        addContent(root, getLayoutInflater().inflate(layoutResID, root, false));
    }

    @Override
    public void setContentView(View view) {
        addContent(newRoot(), view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        addContent(newRoot(), view);
    }

    private LinearLayout newRoot() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (titleBar != null) {
            if (titleBar.getParent() != null) {
                ((ViewGroup) titleBar.getParent()).removeView(titleBar);
            }
            root.addView(titleBar);
        }
        return root;
    }

    private void addContent(LinearLayout root, View content) {
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        super.setContentView(root);
    }

    /** Shows the activity's title (its label until setTitle) in the title bar. */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleBar != null) {
            titleBar.setTitle(title);
        }
    }

    public void showTitleBar() {
        setTitleVisibility(View.VISIBLE);
    }

    public void hideTitleBar() {
        setTitleVisibility(View.GONE);
    }

    public void setTitleVisibility(int visibility) {
        if (titleBar != null) {
            titleBar.setVisibility(visibility);
        }
    }

    public MApiService mapiService() {
        return DPApplication.instance().mapiService();
    }

    /** Builds a GET request; the caller sends it with mapiService().exec(request, handler). */
    public MApiRequest mapiGet(RequestHandler<MApiRequest, MApiResponse> handler, String url, CacheType cacheType) {
        return BasicMApiRequest.mapiGet(url, cacheType);
    }

    /** Builds a POST request of key/value pairs; the caller sends it with mapiService().exec(request, handler). */
    public MApiRequest mapiPost(RequestHandler<MApiRequest, MApiResponse> handler, String url, String... keyValues) {
        return BasicMApiRequest.mapiPost(url, keyValues);
    }

    public AccountService accountService() {
        return DPApplication.instance().accountService();
    }

    /** The signed-in profile, or null when logged out. */
    public UserProfile getAccount() {
        DPObject profile = accountService().profile();
        return profile == null ? null : new UserProfile(profile);
    }

    public boolean isLogined() {
        return !TextUtils.isEmpty(accountService().token());
    }

    /** The device's last location, or null before the first fix. */
    public Location location() {
        DPObject loc = DPApplication.instance().locationService().location();
        if (loc == null) {
            return null;
        }
        DPObject city = loc.getObject("City");
        return new Location(loc.getDouble("Lat"), loc.getDouble("Lng"), city == null ? null : City.fromDPObject(city));
    }

    public CityConfig cityConfig() {
        return DPApplication.instance().cityConfig();
    }

    public int cityId() {
        return cityConfig().currentCity().id();
    }

    /** Called after each login and logout with the new profile (null after logout). */
    public void onAccountSwitched(UserProfile profile) {
    }

    @Override
    public void onAccountChanged(AccountService sender) {
        checkAccountSwitch(sender);
    }

    @Override
    public void onProfileChanged(AccountService sender) {
        checkAccountSwitch(sender);
    }

    private void checkAccountSwitch(AccountService sender) {
        if (sender.id() != accountId) {
            accountId = sender.id();
            onAccountSwitched(getAccount());
        }
    }

    @Override
    public void onLocationChanged(LocationService sender) {
    }

    /** Reports a page view of this screen with the given extra info. */
    public void onNewGAPager(GAUserInfo extra) {
        GAHelper.instance().contextStatisticsEvent(this, getPageName(), extra, "view");
    }
}
