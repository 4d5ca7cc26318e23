/**
 * Stand-in for the app framework's list agent fragment: the agents' cell adapters are shown one
 * after another in one list through a merge adapter (stubs/, not the real framework).
 */
package com.dianping.base.app.loader;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.dianping.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public abstract class AdapterAgentFragment extends AgentFragment {

    private PullToRefreshListView listView;
    private MergeAdapter mergeAdapter;

    public void setAgentContainerListView(PullToRefreshListView list) {
        listView = list;
        setAgentContainerView(list);
        if (mergeAdapter != null) {
            mergeAdapter.release();
            mergeAdapter = null;
        }
        onCellsChanged();
    }

    @Override
    void onCellsChanged() {
        if (listView == null) {
            return;
        }
        ArrayList<ListAdapter> parts = new ArrayList<>();
        for (Cell cell : cells) {
            if (cell.adapter != null) {
                parts.add(cell.adapter);
            }
        }
        if (mergeAdapter != null) {
            if (mergeAdapter.parts.equals(parts)) {
                return;
            }
            mergeAdapter.release();
        }
        // A new adapter each time: ListView reads the view type count only in setAdapter.
        mergeAdapter = new MergeAdapter(parts);
        listView.setAdapter(mergeAdapter);
    }

    /** Adapters one after another; view types summed; changes of any part are passed on. */
    static final class MergeAdapter extends BaseAdapter {
        final List<ListAdapter> parts;
        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        MergeAdapter(List<ListAdapter> parts) {
            this.parts = parts;
            for (ListAdapter part : parts) {
                part.registerDataSetObserver(observer);
            }
        }

        void release() {
            for (ListAdapter part : parts) {
                part.unregisterDataSetObserver(observer);
            }
        }

        /** The part holding position; pos[0] becomes the position inside it. */
        private ListAdapter part(int[] pos) {
            for (ListAdapter part : parts) {
                int n = part.getCount();
                if (pos[0] < n) {
                    return part;
                }
                pos[0] -= n;
            }
            throw new IndexOutOfBoundsException("position " + pos[0]);
        }

        @Override
        public int getCount() {
            int count = 0;
            for (ListAdapter part : parts) {
                count += part.getCount();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            int[] pos = {position};
            return part(pos).getItem(pos[0]);
        }

        @Override
        public long getItemId(int position) {
            int[] pos = {position};
            return part(pos).getItemId(pos[0]);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int[] pos = {position};
            return part(pos).getView(pos[0], convertView, parent);
        }

        @Override
        public int getViewTypeCount() {
            int count = 0;
            for (ListAdapter part : parts) {
                count += part.getViewTypeCount();
            }
            return Math.max(1, count);
        }

        @Override
        public int getItemViewType(int position) {
            int base = 0;
            for (ListAdapter part : parts) {
                int n = part.getCount();
                if (position < n) {
                    int type = part.getItemViewType(position);
                    return type < 0 ? type : base + type;
                }
                position -= n;
                base += part.getViewTypeCount();
            }
            return IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int[] pos = {position};
            return part(pos).isEnabled(pos[0]);
        }
    }
}
