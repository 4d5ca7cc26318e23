package com.dianping.wed.activity;

import android.content.Intent;

import com.dianping.base.web.ui.NovaZeusActivity;
import com.dianping.base.web.ui.NovaZeusFragment;
import com.dianping.wed.fragment.LoginWebFragment;

/**
 * Web login screen hosting LoginWebFragment.
 */
public class LoginWebActivity extends NovaZeusActivity {
    @Override
    protected Class<? extends NovaZeusFragment> getEfteFragmentClass() {
        return LoginWebFragment.class;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mZeusFragment != null) {
            mZeusFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The URL is passed to the fragment. Nothing happens before the fragment exists.
     */
    public void refresh(String url) {
        if (mZeusFragment != null) {
            ((LoginWebFragment) mZeusFragment).refresh(url);
        }
    }
}
