/*
 * Shows category icons in a grid of four per row. The data comes from a navigation request keyed
 * by the current city. The constructor registers the adapter as a cell and starts the request.
 * sendCategoryRequest, onRequestFinish and onRequestFailed then move the inherited runningState
 * through loading, finish and error. CategoryAdapter.getView reads that state to return a loading
 * view, a retry view or the grid. The request is sent again by refresh, by the retry view, and by
 * onAgentChanged when its bundle carries the cityswitch key.
 */
package com.dianping.wed.agent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.imagemanager.DPNetworkImageView;
import com.dianping.util.ViewUtils;
import com.dianping.wed.R;
import com.dianping.wed.fragment.DiscoveryFragment;
import com.dianping.widget.LoadingErrorView;
import com.dianping.widget.view.NovaLinearLayout;
import com.dianping.widget.view.NovaRelativeLayout;

public class CategoryAgent extends DiscoveryBaseAgent implements RequestHandler<MApiRequest, MApiResponse> {

    CategoryAdapter categoryAdapter;
    /**
     * Last response body, or null until the first success. Its List array feeds both the grid and
     * the lookups in onClick.
     */
    DPObject categoryObject;
    /**
     * Non-null only while a request is in flight. Both callbacks compare against it by reference,
     * so responses to any other request are ignored.
     */
    MApiRequest categoryRequest;
    /**
     * Columns per grid row. It divides the screen width into cell widths and the category count
     * into rows.
     */
    final int CATEGORY_COL = 4;

    public CategoryAgent(Object fragment) {
        super(fragment);
        // initAdapter must run first, because sendCategoryRequest calls notifyDataSetChanged on
        // the adapter.
        initAdapter();
        sendCategoryRequest();
    }

    @Override
    public void onAgentChanged(Bundle bundle) {
        super.onAgentChanged(bundle);

        // Redraws only when a response body is held. Before the first success there is nothing new
        // to show.
        if (categoryObject != null) {
            categoryAdapter.notifyDataSetChanged();
        }

        // Re-sends the request so the grid reloads for the new cityId(). If a send is already in
        // flight, the guard in sendCategoryRequest leaves it alone.
        if (bundle != null && bundle.containsKey("cityswitch")) {
            sendCategoryRequest();
        }

    }

    void initAdapter() {
        if (categoryAdapter == null) {
            categoryAdapter = new CategoryAdapter();
        }
        addCell("10Category", categoryAdapter);
    }

    void sendCategoryRequest() {
        // Drops the call while a request is pending, so repeated refreshes or retries never stack
        // requests.
        if (categoryRequest == null) {
            // Switching to loading and notifying first makes the cell show the loading view while
            // the request runs.
            runningState = STATE_LOADING;
            categoryAdapter.notifyDataSetChanged();
            Uri.Builder builder = Uri.parse("http://m.api.dianping.com/dpwed/getwednavigation.bin").buildUpon();
            builder.appendQueryParameter("cityid",  "" + cityId());
            categoryRequest = mapiGet(this, builder.toString(), CacheType.DAILY);
            mapiService().exec(categoryRequest, this);
        }
    }

    @Override
    public void refresh() {
        sendCategoryRequest();
    }

    @Override
    public void onRequestFinish(
            MApiRequest request, MApiResponse response) {
        if (request == categoryRequest) {
            // Clearing the reference lets sendCategoryRequest send again.
            categoryRequest = null;
            categoryObject = (DPObject) response.result();
            dispatchAgentChanged(false);
            runningState = STATE_FINISH;
        }
    }

    @Override
    public void onRequestFailed(
            MApiRequest request, MApiResponse response) {
        if (request == categoryRequest) {
            // Cleared so that a tap on the retry view can send a new request.
            categoryRequest = null;
            categoryAdapter.notifyDataSetChanged();
            runningState = STATE_ERROR;
            // The host is told of the failure only when it is a DiscoveryFragment.
            if (getFragment() instanceof DiscoveryFragment)
                ((DiscoveryFragment) getFragment()).requestFailed();
        }
    }

    class CategoryAdapter extends BasicAdapter implements View.OnClickListener{

        int itemWidth, itemHeight;

        public CategoryAdapter() {
            int screenWidth = ViewUtils.getScreenWidthPixels(getContext());
            // Cells are square. With a 1080px screen and dip2px(36) returning 108, each cell is
            // (1080 - 108) / 4 = 243px wide and high.
            itemWidth =  itemHeight = (screenWidth - ViewUtils.dip2px(getContext(), 9 * 4)) / CATEGORY_COL;
        }

        @Override
        public int getCount() {
            // The whole grid is a single list row, rebuilt on every getView call.
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (runningState == STATE_ERROR) {
                return getFailedView("\u70b9\u51fb\u5237\u65b0",
                        new LoadingErrorView.LoadRetry() {

                            @Override
                            public void loadRetry(View view) {
                                sendCategoryRequest();
                            }
                        }, parent, convertView);
            } else if (runningState == STATE_LOADING) {
                return getLoadingView(parent, convertView);
            } else if (runningState == STATE_FINISH && categoryObject != null) {
                // A recycled view with any non-null tag is replaced by a freshly inflated one. An
                // untagged view is reused, and its rows are cleared below.
                if (convertView == null || convertView.getTag() instanceof Object) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.dpwed_agent_category, parent, false);
                }
                DPObject[] categories = categoryObject.getArray("List");
                // With no categories the view is returned without any rows being built.
                if (categories == null || categories.length == 0)
                    return convertView;
                int length = categories.length;
                int rows;
                // Rounds up so a partial last row still gets drawn. For example, 10 categories
                // give 10 / 4 + 1 = 3 rows.
                if (length % CATEGORY_COL == 0)
                    rows = length / CATEGORY_COL;
                else
                    rows = length / CATEGORY_COL + 1;

                NovaLinearLayout mainLayout = (NovaLinearLayout) convertView.findViewById(R.id.category_main_layout);
                // Removes rows left by an earlier pass on a reused view.
                mainLayout.removeAllViews();
                for (int iRow = 0; iRow < rows; iRow++) {
                    LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    NovaLinearLayout childLayout = new NovaLinearLayout(getContext());
                    childLayout.setOrientation(LinearLayout.HORIZONTAL);

                    for (int iCol = 0; iCol < CATEGORY_COL; iCol++) {
                        int index = iRow * CATEGORY_COL + iCol;

                        // Ends the last row early when the count is not a multiple of four. With
                        // 10 categories the third row holds only indices 8 and 9.
                        if(index >= length)
                            break;

                        DPObject cateObject = categories[index];
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        NovaRelativeLayout layout = (NovaRelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.dpwed_agent_category_item, childLayout, false);
                        layoutParams.width = itemWidth;
                        DPNetworkImageView imageView = (DPNetworkImageView) layout.findViewById(R.id.dpwed_category_item_image);
                        imageView.setImage(cateObject.getString("IconUrl"));
                        TextView textView = (TextView) layout.findViewById(R.id.dpwed_category_item_text);
                        textView.setText(cateObject.getString("IconText"));
                        // onClick reads this index tag to find the category again.
                        layout.setTag(index);
                        layout.setClickable(true);
                        layout.setOnClickListener(this);
                        layout.setGAString("category", "", index);
                        childLayout.addView(layout, layoutParams);
                    }

                    // Spacing goes between rows only, never above the first row.
                    if(iRow > 0)
                        childParams.topMargin = ViewUtils.dip2px(getContext(), 15);
                    mainLayout.addView(childLayout, childParams);
                }
            }
            return convertView;
        }

        @Override
        public void onClick(View view) {
            // The index is looked up in the current categoryObject. The bounds check skips taps
            // whose index no longer fits because a reload shortened the list.
            int index = (Integer) view.getTag();
            DPObject[] categories = categoryObject.getArray("List");
            if (categories == null || index >= categories.length)
                return;
            final String defaultLink = categories[index].getString("IconLink");
            if (defaultLink.startsWith("http://") || defaultLink.startsWith("https://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://web?url=" + Uri.encode(defaultLink)));
                startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(defaultLink));
                startActivity(intent);
            }
        }

    }

}
