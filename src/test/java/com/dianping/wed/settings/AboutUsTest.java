package com.dianping.wed.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dianping.base.app.NovaActivity;
import com.dianping.wed.AppTestCase;

import org.junit.Test;

import java.util.Collections;

public class AboutUsTest extends AppTestCase {

    @Test
    public void aboutScreenOpensWithItsTitleBar() {
        NovaActivity about = (NovaActivity) open("dpwed://aboutus").get();
        assertTrue(about.getTitleBar().isShown());
        // texts() reads the whole decor view, so any other visible text fails this equality.
        assertEquals(Collections.singletonList("关于我们"), texts(about.getWindow().getDecorView()));
    }
}
