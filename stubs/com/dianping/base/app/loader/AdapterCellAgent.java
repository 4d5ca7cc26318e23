/** Stand-in for the app framework's list cell agent: its cells are adapters in the AdapterAgentFragment's list (stubs/, not the real framework). */
package com.dianping.base.app.loader;

import android.widget.ListAdapter;

public class AdapterCellAgent extends CellAgent {

    public AdapterCellAgent(Object host) {
        super(host);
    }

    public void addCell(String name, ListAdapter adapter) {
        getFragment().addCell(this, name, null, adapter);
    }
}
