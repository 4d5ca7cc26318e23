package com.dianping.wed.start;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's built-in TabHost shadow keeps tabs in lists of its own: it adds the tab indicators to the
 * TabHost instead of its TabWidget and never selects the first tab, so no tab fragment is shown. These
 * shadows implement nothing, so the real TabHost and TabSpec code runs, as on a phone
 * (named in src/test/resources/robolectric.properties).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
