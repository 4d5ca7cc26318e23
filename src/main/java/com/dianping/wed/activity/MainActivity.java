package com.dianping.wed.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.app.CityConfig;
import com.dianping.archive.DPObject;
import com.dianping.base.widget.CustomImageButton;
import com.dianping.base.widget.NovaFragmentTabActivity;
import com.dianping.base.widget.TitleBar;
import com.dianping.content.CityUtils;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.locationservice.LocationService;
import com.dianping.model.City;
import com.dianping.model.UserProfile;
import com.dianping.wed.R;
import com.dianping.wed.fragment.DiscoveryFragment;
import com.dianping.wed.fragment.HomeFragment;
import com.dianping.wed.fragment.MineFragment;
import com.dianping.wed.widget.SwitchCityDialog;
import com.dianping.widget.view.NovaRelativeLayout;
import com.dianping.widget.view.NovaTextView;

/**
 * Three-tab main screen. The title bar's left slot shows the city picker on home and discovery and
 * a settings button on mine. The right slot holds the chat entry, whose icon shows whether there
 * are unread messages.
 */
public class MainActivity extends NovaFragmentTabActivity implements View.OnClickListener, RequestHandler<MApiRequest, MApiResponse>,
        CityConfig.SwitchListener {

    private static final String TAB_HOME = "精选";
    private static final String TAB_DISCOVERY = "找店";
    private static final String TAB_MINE = "我的";

    LinearLayout leftContainer, rightContainer;
    NovaTextView cityView;
    CustomImageButton settingView, messageView;
    int messageResId = R.drawable.dpwed_icon_home_message;
    DPObject chatObject;
    MApiRequest chatRequest;
    boolean shouldRequestChat = false;
    /**
     * Time of the last back press that showed the exit hint, in milliseconds. 0 means none yet.
     */
    long exitTime = 0;
    SwitchCityDialog switchCityDialog;
    boolean isNeedGA;
    String gaPageName = "selectlist";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTitleBar().setLeftView(-1, null);
        leftContainer = (LinearLayout) getTitleBar().findViewById(R.id.title_bar_left_container);
        rightContainer = (LinearLayout) getTitleBar().findViewById(R.id.title_bar_right_container);
        rightContainer.setPadding(0, 0, 0, 0);
        setTitle(TAB_HOME);
        leftContainer.addView(getCityView());
        initFragment();
        sendChatRequest();
        cityConfig().addListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // A second back press within 2000 ms exits, and the back key is always consumed here.
            // For example, a press at 0 shows the hint, a press at 1500 ms exits, and a press at
            // 2500 ms shows the hint again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                onBackPressed();
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;

    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the chat state after returning from the chat page, or when another caller
        // asked for it through shouldRequestChat.
        if (shouldRequestChat) {
            sendChatRequest();
            shouldRequestChat = false;
        }
    }

    @Override
    protected void onDestroy() {
        cityConfig().removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void setGaPageNameByTitle(String tabId) {
        if ("home".equals(tabId)) {
            gaPageName = "selectlist";
        } else if ("discovery".equals(tabId)) {
            gaPageName = "searchshop";
        } else if ("mine".equals(tabId)) {
            gaPageName = "mypage";
        }

        // The first call only sets isNeedGA, so no page event fires for the initial tab. Every
        // later tab change reports one.
        if (isNeedGA)
            onNewGAPager(gaExtra);
        isNeedGA = true;
    }

    @Override
    public String getPageName() {
        return gaPageName;
    }

    @Override
    public void onTabChanged(String tabId) {
        super.onTabChanged(tabId);

        // The city view comes back only if the settings view is currently shown. Both views are
        // found by their tags.
        if ("home".equals(tabId)) {
            View settView = leftContainer.findViewWithTag("setting");
            if (settView != null) {
                leftContainer.removeView(settView);
                leftContainer.addView(getCityView());
            }

            showTitleBar();
            setTitle(TAB_HOME);
        }

        if ("discovery".equals(tabId)) {
            View settView = leftContainer.findViewWithTag("setting");
            if (settView != null) {
                leftContainer.removeView(settView);
                leftContainer.addView(getCityView());
            }
            showTitleBar();
            setTitle(TAB_DISCOVERY);
        }

        if ("mine".equals(tabId)) {

            // On mine, the city view is replaced by a settings button whose width is
            // title_bar_button_size.
            View cityView = leftContainer.findViewWithTag("city");
            if (cityView != null) {
                leftContainer.removeView(cityView);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(
                        R.dimen.title_bar_button_size), LinearLayout.LayoutParams.MATCH_PARENT);
                leftContainer.addView(getSettingView(), params);
            }
            hideTitleBar();
        }

        // The message button is added on the first tab change and then stays in place.
        View messageView = rightContainer.findViewWithTag("message");
        if (messageView == null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(
                    R.dimen.title_bar_button_size), LinearLayout.LayoutParams.MATCH_PARENT);
            rightContainer.addView(getMessageView(), params);
        }

        setGaPageNameByTitle(tabId);
    }

    /**
     * The tab ids "home", "discovery" and "mine" must match the strings checked in onTabChanged
     * and setGaPageNameByTitle.
     */
    void initFragment() {
        NovaRelativeLayout viewHome = (NovaRelativeLayout) LayoutInflater.from(this).inflate(R.layout.dpwed_home_tab_item,
                mTabHost.getTabWidget(), false);
        viewHome.setGAString("selectlist");
        TextView textViewHome = (TextView) viewHome.findViewById(R.id.dpwed_textview_home_tab);
        textViewHome.setText(TAB_HOME);
        viewHome.findViewById(R.id.dpwed_imageview_home_tab).setBackgroundResource(R.drawable.dpwed_selector_home_tab);
        mTabManager.addTab(mTabHost.newTabSpec("home").setIndicator(viewHome), HomeFragment.class, null);

        NovaRelativeLayout viewDiscovery = (NovaRelativeLayout) LayoutInflater.from(this).inflate(R.layout.dpwed_home_tab_item,
                mTabHost.getTabWidget(), false);
        viewDiscovery.setGAString("searchshop");
        TextView textViewDiscovery = (TextView) viewDiscovery.findViewById(R.id.dpwed_textview_home_tab);
        textViewDiscovery.setText(TAB_DISCOVERY);
        viewDiscovery.findViewById(R.id.dpwed_imageview_home_tab).setBackgroundResource(R.drawable.dpwed_selector_discovery_tab);
        mTabManager.addTab(mTabHost.newTabSpec("discovery").setIndicator(viewDiscovery), DiscoveryFragment.class, null);

        NovaRelativeLayout viewMine = (NovaRelativeLayout) LayoutInflater.from(this).inflate(R.layout.dpwed_home_tab_item,
                mTabHost.getTabWidget(), false);
        viewMine.setGAString("mypage");
        TextView textViewMine = (TextView) viewMine.findViewById(R.id.dpwed_textview_home_tab);
        textViewMine.setText(TAB_MINE);
        viewMine.findViewById(R.id.dpwed_imageview_home_tab).setBackgroundResource(R.drawable.dpwed_selector_mine_tab);
        mTabManager.addTab(mTabHost.newTabSpec("mine").setIndicator(viewMine), MineFragment.class, null);
    }

    @Override
    protected void setOnContentView() {
        super.setContentView(R.layout.dpwed_activity_main);
    }

    @Override
    protected TitleBar initCustomTitle() {
        TitleBar titleBar = TitleBar.build(this, 100);
        titleBar.setBackgournd(new ColorDrawable(getResources().getColor(R.color.title_bar_bg)));
        TextView titleBarView = (TextView) titleBar.findViewById(R.id.title_bar_center_view);
        titleBarView.setTextColor(getResources().getColor(R.color.title_bar_text_color));
        return titleBar;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The view is inflated once and reused. Each call reapplies the listener, the current city
     * name and the "city" tag, which onClick and onTabChanged rely on.
     */
    protected NovaTextView getCityView() {
        if (cityView == null) {
            cityView = (NovaTextView) LayoutInflater.from(this).inflate(R.layout.dpwed_titlebar_city, null, false);
            cityView.setGAString("city");
        }
        cityView.setOnClickListener(this);
        cityView.setText(cityConfig().currentCity().name());
        cityView.setTag("city");
        return cityView;
    }

    protected CustomImageButton getSettingView() {
        if (settingView == null) {
            settingView = (CustomImageButton) LayoutInflater.from(this).inflate(R.layout.dpwed_titlebar_setting, null, false);
        }
        settingView.setTag("setting");
        settingView.setOnClickListener(this);
        return settingView;
    }

    /**
     * Uses messageResId, so a chat response that arrives before this view exists is still
     * reflected.
     */
    protected CustomImageButton getMessageView() {
        if (messageView == null) {
            messageView = (CustomImageButton) LayoutInflater.from(this).inflate(R.layout.dpwed_titlebar_message, null, false);
            messageView.setGAString("chat");
        }
        messageView.setImageResource(messageResId);
        messageView.setOnClickListener(this);
        messageView.setTag("message");
        return messageView;
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by the view's String tag: message, city or setting.
        String tag = (String) v.getTag();
        if ("message".equals(tag)) {
            // The fixed chat URL is used until the entrance response arrives; after that its
            // DefaultLink is used. Chat state is refreshed on the next resume.
            String url = "http://m.dianping.com/wedding/chat/ucontacts?token=!";
            if (chatObject != null) {
                url = chatObject.getString("DefaultLink");
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://web?url=" + Uri.encode(url)));
            startActivity(intent);
            shouldRequestChat = true;
        } else if ("city".equals(tag)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://selectcity"));
            startActivity(intent);
        } else if ("setting".equals(tag)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://setting"));
            startActivity(intent);
        }
    }

    @Override
    public void onAccountSwitched(UserProfile profile) {
        super.onAccountSwitched(profile);
        // The chat entry is requested again only when the switch leaves a user logged in.
        if (isLogined()) {
            sendChatRequest();
        }
    }

    void sendChatRequest() {
        // At most one chat request is in flight. The field is cleared on both finish and failure.
        if (chatRequest == null) {
            chatRequest = mapiGet(this, "http://m.api.dianping.com/dpwed/getwedrealcomentrance.bin", CacheType.DISABLED);
            mapiService().exec(chatRequest, this);
        }
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        if (req == chatRequest) {
            chatObject = (DPObject) resp.result();
            chatRequest = null;
            // A MessageCount above 0 selects the unread icon. 0 or less restores the plain icon.
            int messageCount = chatObject.getInt("MessageCount");
            if (messageCount > 0) {
                messageResId = R.drawable.dpwed_icon_home_message_unread;
            } else {
                messageResId = R.drawable.dpwed_icon_home_message;
            }
            if (messageView != null) {
                messageView.setImageResource(messageResId);
            }
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        if (req == chatRequest) {
            chatRequest = null;
        }
    }

    @Override
    public void onCitySwitched(City from, City to) {
        // A null target city is ignored. The label is updated only if it has been created.
        if (to == null)
            return;
        if (cityView != null)
            cityView.setText(to.name());
    }

    public DPObject getChatObject() {
        return chatObject;
    }

    public void shouldRequestChat(boolean should) {
        shouldRequestChat = should;
    }

    @Override
    public void onLocationChanged(LocationService sender) {
        super.onLocationChanged(sender);
        // isPickCity is "0" when unset. Switching, keeping the current city or cancelling all
        // store "1", which stops further prompts.
        String isPickCity = getSharedPreferences("wed_usercity", Context.MODE_PRIVATE).getString("isPickCity", "0");
        if ("0".equals(isPickCity) && sender != null && sender.city() != null) {
            final City city = CityUtils.getCityById(sender.city().getInt("ID"));
            if (city == null)
                return;
            // Prompts only when the located city differs from the current one. Because
            // switchCityDialog is never cleared, this shows at most once per activity instance.
            if (city.id() != cityConfig().currentCity().id() && switchCityDialog == null) {

                if (switchCityDialog == null) {
                    switchCityDialog = new SwitchCityDialog(this);
                }

                switchCityDialog.show();
                // The keep button names the current city as it is when the dialog is built.
                String message = "定位显示您在" + city.name() + "，您可以...";
                switchCityDialog.setContent(message).setPositiveButton("切换到" + city.name(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getSharedPreferences("wed_usercity", Context.MODE_PRIVATE).edit().putString("isPickCity", "1").commit();
                        cityConfig().switchCity(city);
                    }
                }).setNegativeButton("继续浏览" + cityConfig().currentCity().name(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getSharedPreferences("wed_usercity", Context.MODE_PRIVATE).edit().putString("isPickCity", "1").commit();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        getSharedPreferences("wed_usercity", Context.MODE_PRIVATE).edit().putString("isPickCity", "1").commit();
                    }
                });
            }
        }
    }
}
