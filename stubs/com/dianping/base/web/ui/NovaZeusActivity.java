/** Stand-in for the framework's web page screen behind dpwed://web: a fragment with a WebView (stubs/, not the real framework). */
package com.dianping.base.web.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.dianping.base.app.NovaActivity;

/**
 * Shows the page named by the "url" param (extra, else the URI query). The fragment made from
 * getEfteFragmentClass() gets the intent's extras plus "url" as arguments.
 */
public class NovaZeusActivity extends NovaActivity {

    private static final int CONTAINER_ID = 0x0dfe0001;
    private static final String FRAGMENT_TAG = "zeus";

    protected NovaZeusFragment mZeusFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);

        mZeusFragment = (NovaZeusFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (mZeusFragment == null) {
            Bundle args = getIntent().getExtras() == null ? new Bundle() : new Bundle(getIntent().getExtras());
            args.putString("url", getStringParam("url"));
            mZeusFragment = (NovaZeusFragment) Fragment.instantiate(this, getEfteFragmentClass().getName(), args);
            getSupportFragmentManager().beginTransaction().add(CONTAINER_ID, mZeusFragment, FRAGMENT_TAG).commit();
        }
    }

    /** The fragment class this screen shows. */
    protected Class<? extends NovaZeusFragment> getEfteFragmentClass() {
        return NovaZeusFragment.class;
    }
}
