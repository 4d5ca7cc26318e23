/** Stand-in for the framework's list screen base: a NovaActivity whose content holds a ListView (stubs/, not the real framework). */
package com.dianping.base.widget;

import android.os.Bundle;
import android.widget.ListView;

import com.dianping.base.app.NovaActivity;

public class NovaListActivity extends NovaActivity {

    /** The content's android:id/list. */
    protected ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupView();
        listView = (ListView) findViewById(android.R.id.list);
    }

    /** Sets the content; it must hold a ListView with id android:id/list. */
    protected void setupView() {
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        setContentView(list);
    }
}
