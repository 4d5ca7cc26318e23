/** Stand-in for the framework's tabbed screen base: a TabHost whose tabs show support fragments (stubs/, not the real framework). */
package com.dianping.base.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.dianping.base.app.NovaActivity;
import com.dianping.wed.R;

import java.util.HashMap;

/**
 * The content holds a TabHost (android:id/tabhost) with android:id/tabcontent, R.id.realtabcontent
 * (where the tab fragments go) and android:id/tabs. The screen listens to tab changes; the
 * TabManager shows the fragment of the chosen tab and hides (detaches) the last one.
 */
public class NovaFragmentTabActivity extends NovaActivity implements TabHost.OnTabChangeListener {

    protected TabHost mTabHost;
    protected TabManager mTabManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOnContentView();
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);
        mTabHost.setOnTabChangedListener(this);
    }

    /** Sets the content; it must hold the tab host described above. */
    protected void setOnContentView() {
        TabHost tabHost = new TabHost(this);
        tabHost.setId(android.R.id.tabhost);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        FrameLayout tabContent = new FrameLayout(this);
        tabContent.setId(android.R.id.tabcontent);
        column.addView(tabContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        FrameLayout realContent = new FrameLayout(this);
        realContent.setId(R.id.realtabcontent);
        column.addView(realContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        TabWidget tabs = new TabWidget(this);
        tabs.setId(android.R.id.tabs);
        column.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        tabHost.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(tabHost);
    }

    /** Shows the fragment of the chosen tab. Subclasses call super first. */
    @Override
    public void onTabChanged(String tabId) {
        mTabManager.onTabChanged(tabId);
    }

    /** Names the page for statistics after the tab; nothing to name in the base. */
    protected void setGaPageNameByTitle(String tabId) {
    }

    /** Keeps one fragment per tab and attaches the current tab's fragment to the container. */
    public static class TabManager {
        private final FragmentActivity activity;
        private final TabHost tabHost;
        private final int containerId;
        private final HashMap<String, TabInfo> tabs = new HashMap<String, TabInfo>();
        private TabInfo lastTab;

        static final class TabInfo {
            final String tag;
            final Class<? extends Fragment> clss;
            final Bundle args;
            Fragment fragment;

            TabInfo(String tag, Class<? extends Fragment> clss, Bundle args) {
                this.tag = tag;
                this.clss = clss;
                this.args = args;
            }
        }

        /** Empty tab content: the tab host only switches indicators, the fragments hold the views. */
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context context;

            DummyTabFactory(Context context) {
                this.context = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(context);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        public TabManager(FragmentActivity activity, TabHost tabHost, int containerId) {
            this.activity = activity;
            this.tabHost = tabHost;
            this.containerId = containerId;
        }

        /** Adds a tab; the first tab added becomes the current one and shows its fragment. */
        public void addTab(TabHost.TabSpec tabSpec, Class<? extends Fragment> clss, Bundle args) {
            tabSpec.setContent(new DummyTabFactory(activity));
            String tag = tabSpec.getTag();
            TabInfo info = new TabInfo(tag, clss, args);
            FragmentManager fm = activity.getSupportFragmentManager();
            // A fragment restored from saved state for this tab is detached until its tab is chosen.
            info.fragment = fm.findFragmentByTag(tag);
            if (info.fragment != null && !info.fragment.isDetached()) {
                fm.beginTransaction().detach(info.fragment).commit();
            }
            tabs.put(tag, info);
            tabHost.addTab(tabSpec);
        }

        public void onTabChanged(String tabId) {
            TabInfo newTab = tabs.get(tabId);
            if (lastTab == newTab) {
                return;
            }
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (lastTab != null && lastTab.fragment != null) {
                ft.detach(lastTab.fragment);
            }
            if (newTab != null) {
                if (newTab.fragment == null) {
                    newTab.fragment = Fragment.instantiate(activity, newTab.clss.getName(), newTab.args);
                    ft.add(containerId, newTab.fragment, newTab.tag);
                } else {
                    ft.attach(newTab.fragment);
                }
            }
            lastTab = newTab;
            ft.commit();
            fm.executePendingTransactions();
        }
    }
}
