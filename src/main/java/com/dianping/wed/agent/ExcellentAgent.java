/*
 * Shows featured shops grouped by category, one list row per category, from a request keyed by the
 * current city. The constructor registers the adapter and sends the request. excellentRequest is
 * non-null only while that request is in flight, and the callbacks move runningState to finish or
 * error. ExcellentAdapter reports one placeholder row while loading or failed, and otherwise one
 * row per entry in the response's List. Each row shows the category name, its rule names as a
 * three-column grid of tags, and a card per shop. Tapping a card opens the shop's DefaultLink.
 */
package com.dianping.wed.agent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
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
import com.dianping.util.TextUtils;
import com.dianping.util.ViewUtils;
import com.dianping.wed.R;
import com.dianping.wed.fragment.DiscoveryFragment;
import com.dianping.wed.utils.WedSettingUtils;
import com.dianping.widget.LoadingErrorView;
import com.dianping.widget.view.NovaLinearLayout;
import com.dianping.widget.view.NovaTextView;

public class ExcellentAgent extends DiscoveryBaseAgent implements
        RequestHandler<MApiRequest, MApiResponse> {
    /**
     * Last successful response. Each element of its List holds a CategoryName, a RuleName string
     * array and a nested List of shops.
     */
    DPObject excellentObject;

    ExcellentAdapter excellentAdapter;

    /**
     * Non-null only while a request runs. Both callbacks check against it by reference.
     */
    MApiRequest excellentRequest;

    public ExcellentAgent(Object fragment) {
        super(fragment);
        // The adapter must exist before sendExcellentRequest calls notifyDataSetChanged on it.
        initAdapter();
        sendExcellentRequest();
    }

    @Override
    public void onAgentChanged(Bundle bundle) {
        super.onAgentChanged(bundle);

        // Redraws only when a response is held.
        if (excellentObject != null) {
            excellentAdapter.notifyDataSetChanged();
        }

        // A bundle carrying cityswitch reloads the list for the new cityId(). The guard in
        // sendExcellentRequest skips this if a request is already pending.
        if (bundle != null && bundle.containsKey("cityswitch")) {
            sendExcellentRequest();
        }
    }

    @Override
    public void refresh() {
        sendExcellentRequest();
    }

    void initAdapter() {
        if (excellentAdapter == null) {
            excellentAdapter = new ExcellentAdapter();
        }
        addCell("40Excellent", excellentAdapter);
    }

    void sendExcellentRequest() {
        // Ignores the call while a request is pending, so only one runs at a time.
        if (excellentRequest == null) {
            // The state is set and the adapter notified before sending, so the row shows the
            // loading view during the wait.
            runningState = STATE_LOADING;
            excellentAdapter.notifyDataSetChanged();
            Uri.Builder builder = Uri
                    .parse("http://m.api.dianping.com/dpwed/getwedselectshop.bin")
                    .buildUpon();
            builder.appendQueryParameter("cityid",  "" + cityId());
            excellentRequest = mapiGet(this, builder.toString(),
                    CacheType.NORMAL);
            // The request returned by transferRequest replaces the original before exec. The
            // reference checks in both callbacks therefore match the object that actually ran.
            excellentRequest = WedSettingUtils.transferRequest(excellentRequest, getContext());
            mapiService().exec(excellentRequest, this);
        }
    }

    @Override
    public void onRequestFinish(MApiRequest request, MApiResponse response) {
        if (request == excellentRequest) {
            excellentObject = (DPObject) response.result();
            // Clearing the reference lets later refreshes send again.
            excellentRequest = null;
            runningState = STATE_FINISH;
            dispatchAgentChanged(false);
        }
    }

    @Override
    public void onRequestFailed(MApiRequest request, MApiResponse response) {
        if (request == excellentRequest) {
            // Cleared so the retry view can start a new request.
            excellentRequest = null;
            excellentAdapter.notifyDataSetChanged();
            runningState = STATE_ERROR;
            // The failure reaches the host only when it is a DiscoveryFragment.
            if (getFragment() instanceof DiscoveryFragment)
                ((DiscoveryFragment) getFragment()).requestFailed();
        }
    }

    class ExcellentAdapter extends BasicAdapter implements View.OnClickListener {
        /**
         * Child views of one inflated category row. initViewHolder stores them as that row's tag.
         */
        class ViewHolder {
            NovaLinearLayout featureLayout;
            NovaLinearLayout shopLayout;
            NovaTextView categoryName;
            View viewTabbar;
        }

        /**
         * Tags per line in the rule grid.
         */
        final int FEATURE_COL = 3;

        /**
         * screenWidth is also used to size each shop image.
         */
        int screenWidth, featureItemWidth;

        public ExcellentAdapter() {
            screenWidth = ViewUtils.getScreenWidthPixels(getContext());

            // One tag width per FEATURE_COL column. Example: 1080px at density 3 leaves
            // (1080 - 168) / 3 = 304px per tag.
            featureItemWidth = (screenWidth - ViewUtils.dip2px(getContext(), 28 * 2)) / FEATURE_COL;
        }

        @Override
        public int getCount() {
            // Returns 1 while loading or failed, so the single placeholder view has a slot.
            // Otherwise it returns the List length, or 0 when no response is held or its List is
            // null or empty.
            return runningState == STATE_LOADING || runningState == STATE_ERROR ? 1 : (excellentObject != null
                    && excellentObject.getArray("List") != null && excellentObject
                    .getArray("List").length != 0) ? excellentObject.getArray(
                    "List").length : 0;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (runningState == STATE_ERROR) {
                return getFailedView("\u70b9\u51fb\u5237\u65b0",
                        new LoadingErrorView.LoadRetry() {

                            @Override
                            public void loadRetry(View view) {
                                sendExcellentRequest();
                            }
                        }, parent, convertView);
            } else if (runningState == STATE_LOADING) {
                return getLoadingView(parent, convertView);
            } else if (runningState == STATE_FINISH) {
                int iRow;
                if (convertView == null) {
                    convertView = initViewHolder(parent);
                } else {
                    // Only views carrying a ViewHolder are reused. Any other recycled view, such
                    // as a placeholder, is replaced by a fresh inflation.
                    if (convertView.getTag() == null || !(convertView.getTag() instanceof ViewHolder)) {
                        convertView = initViewHolder(parent);
                    }
                }
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                // The view_tabbar_backgroud view is shown under the last category row only.
                if (position == getCount() - 1) {
                    viewHolder.viewTabbar.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.viewTabbar.setVisibility(View.GONE);
                }

                // A reused holder still carries the tags and shop cards of an earlier row, so both
                // containers are emptied first.
                viewHolder.featureLayout.removeAllViews();
                viewHolder.shopLayout.removeAllViews();

                DPObject[] excellentObjects = excellentObject.getArray("List");
                String[] rules = excellentObjects[position].getStringArray("RuleName");
                // A null RuleName array gives zero tags and so zero tag rows.
                int countFeatures = rules == null ? 0 : rules.length;

                int rows;

                // Rounds up so a partial last line is drawn. For example, 7 rules give 7 / 3 + 1 =
                // 3 lines holding 3, 3 and 1 tags.
                if (countFeatures % FEATURE_COL == 0)
                    rows = countFeatures / FEATURE_COL;
                else
                    rows = countFeatures / FEATURE_COL + 1;

                viewHolder.categoryName.setText(excellentObjects[position].getString("CategoryName"));
                for (iRow = 0; iRow < rows; iRow++) {
                    int index;
                    NovaLinearLayout rowLayout = new NovaLinearLayout(getContext());
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Each tag line is inset by dip2px(18) on both sides.
                    rowLayout.setPadding(ViewUtils.dip2px(getContext(), 24 - 6), 0, ViewUtils.dip2px(getContext(), 24 - 6), 0);
                    //每行的feature col number 可能比最大的FEATURE_COL小
                    for (int iCol = 0; iCol < FEATURE_COL; iCol++) {
                        index = iRow * FEATURE_COL + iCol;
                        //结束本层循环
                        if (index >= countFeatures)
                            break;

                        NovaTextView featureView = new NovaTextView(getContext());
                        // Every tag gets the same fixed width computed in the constructor, so
                        // columns line up across lines.
                        LinearLayout.LayoutParams featureParams = new LinearLayout.LayoutParams(featureItemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

                        featureView.setTextColor(getResources().getColor(R.color.gc_notice));
                        featureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.text_size_11));
                        featureView.setBackgroundResource(R.drawable.dpwed_shape_feature_bg);
                        featureView.setText(rules[index]);
                        featureView.setSingleLine();
                        featureView.setPadding(ViewUtils.dip2px(getContext(), 8), ViewUtils.dip2px(getContext(), 2), 0, ViewUtils.dip2px(getContext(), 2));
                        featureView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dpwed_icon_feature_tag, 0, 0, 0);
                        featureView.setCompoundDrawablePadding(ViewUtils.dip2px(getContext(), 2));
                        featureView.setGravity(Gravity.CENTER_VERTICAL);

                        // Columns after the first are pushed right by dip2px(10), and lines after
                        // the first get dip2px(5) of top margin below.
                        if (iCol > 0) {
                            featureParams.leftMargin = ViewUtils.dip2px(getContext(), 10);
                        }
                        rowLayout.addView(featureView, featureParams);
                    }
                    if (iRow > 0) {
                        rowParams.topMargin = ViewUtils.dip2px(getContext(), 5);
                    }
                    viewHolder.featureLayout.addView(rowLayout, rowParams);
                }
                DPObject[] shops = excellentObjects[position].getArray("List");
                int countShop = shops == null ? 0 : shops.length;
                for (int iShop = 0; iShop < countShop; iShop++) {
                    // Shop cards are inflated fresh on each pass, so settings such as a hidden
                    // location never carry over from an earlier row.
                    NovaLinearLayout shopExecllent = (NovaLinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.dpwed_execllent_shop_item, parent, false);
                    LinearLayout.LayoutParams shopParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The tag holds the link string, which onClick reads back.
                    shopExecllent.setTag(shops[iShop].getString("DefaultLink"));
                    shopExecllent.setOnClickListener(this);
                    //update for GA
                    shopExecllent.setGAString("selectshop");
                    DPNetworkImageView imageView = (DPNetworkImageView) shopExecllent.findViewById(R.id.dpwed_execllent_item_image);
                    imageView.setImage(shops[iShop].getString("PicUrl"));
                    int picWidth = shops[iShop].getInt("PicWidth");
                    int picHeight = shops[iShop].getInt("PicHeight");
                    // Height follows the picture's aspect ratio across the screen width less
                    // dip2px(30). With 600x400 and a 1080px screen where dip2px(30) is 90, the
                    // height is (int)(990 * 0.6667) = 660. A zero dimension skips the resize and
                    // avoids a division by zero.
                    if (picHeight != 0 && picWidth != 0) {
                        float ratio = picHeight * 1.0f / picWidth;
                        int imageHeight = (int) ((screenWidth - ViewUtils.dip2px(getContext(), 30)) * ratio);
                        imageView.getLayoutParams().height = imageHeight;
                    }

                    TextView shopName = (TextView) shopExecllent.findViewById(R.id.dpwed_execllent_item_shopname);
                    shopName.setText(shops[iShop].getString("ShopName"));
                    TextView shopLocation = (TextView) shopExecllent.findViewById(R.id.dpwed_execllent_item_location);
                    //没有ShopDistrict时隐藏位置
                    if (TextUtils.isEmpty(shops[iShop].getString("ShopDistrict")) ) {
                        shopLocation.setVisibility(View.GONE);
                    } else
                        shopLocation.setText(shops[iShop].getString("ShopDistrict"));
                    DPObject[] objects = shops[iShop].getArray("ShopInfo");
                    LinearLayout infoLayout = (LinearLayout) shopExecllent.findViewById(R.id.dpwed_execllent_item_count);
                    // Each ShopInfo entry adds one text label to the card's info row.
                    if (objects != null && objects.length > 0) {
                        for (int iInfo = 0; iInfo < objects.length; iInfo++) {
                            LinearLayout.LayoutParams paramsInfo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            paramsInfo.gravity = Gravity.CENTER_VERTICAL;
                            TextView textView = new TextView(getContext());
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_12));
                            // ID and Name sit in separate font tags, so Html.fromHtml gives each
                            // its own color within one label.
                            textView.setText(
                                    Html.fromHtml("<font color='#999999'>" + objects[iInfo].getString("ID") + "</font>" +
                                            " <font color='#FE9988'>" + objects[iInfo].getString("Name") + "</font>"));
                            // Labels after the first are spaced dip2px(10) apart.
                            if (iInfo > 0) {
                                paramsInfo.leftMargin = ViewUtils.dip2px(getContext(), 10);
                            } else {
                                paramsInfo.leftMargin = 0;
                            }
                            infoLayout.addView(textView, paramsInfo);
                        }
                    }
                    // Cards after the first get dip2px(15) of top margin, so space appears only
                    // between shops.
                    if (iShop > 0) {
                        shopParams.topMargin = ViewUtils.dip2px(getContext(), 15);
                    }
                    viewHolder.shopLayout.addView(shopExecllent, shopParams);
                }
            }
            return convertView;
        }

        /**
         * Inflates one category row and caches its four child views in a ViewHolder set as the
         * row's tag. This is the tag the reuse check in getView looks for.
         */
        View initViewHolder(ViewGroup parent) {
            View convertView = LayoutInflater.from(getContext()).inflate(R.layout.dpwed_agent_execllent_item, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.featureLayout = (NovaLinearLayout) convertView.findViewById(R.id.dpwed_execllent_item_features);
            viewHolder.shopLayout = (NovaLinearLayout) convertView.findViewById(R.id.dpwed_execllent_item_shops);
            viewHolder.categoryName = (NovaTextView) convertView.findViewById(R.id.dpwed_execllent_item_name);
            viewHolder.viewTabbar = convertView.findViewById(R.id.view_tabbar_backgroud);
            convertView.setTag(viewHolder);
            return convertView;
        }

        @Override
        public void onClick(View view) {
            String defaultLink = (String) view.getTag();
            // Cards with a null or empty DefaultLink do nothing when tapped.
            if (!TextUtils.isEmpty(defaultLink)) {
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
}
