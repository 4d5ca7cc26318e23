/*
 * Shows a paged wedding feed in a pull-to-refresh list and opens a row's link when it is tapped.
 * Loading is driven by the adapter. While the feed is not at its end, one extra footer row is
 * appended, and drawing that row starts a request for pageId unless one is already running. The
 * response callbacks append the page to homefeedlist, update pageId and isEnd, and notify the
 * adapter, which then draws the next footer (and so fetches again) or drops it. Pulling to refresh
 * and switching city both go through refreshData, which aborts the pending request, empties the
 * list and resets paging so the footer restarts from page 1.
 */
package com.dianping.wed.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.adapter.BasicAdapter;
import com.dianping.app.CityConfig;
import com.dianping.archive.DPObject;
import com.dianping.base.app.loader.AgentFragment;
import com.dianping.base.app.loader.AgentInfo;
import com.dianping.base.app.loader.AgentListConfig;
import com.dianping.base.app.loader.CellAgent;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.imagemanager.DPNetworkImageView;
import com.dianping.locationservice.LocationService;
import com.dianping.model.City;
import com.dianping.util.TextUtils;
import com.dianping.util.ViewUtils;
import com.dianping.wed.R;
import com.dianping.wed.utils.WedSettingUtils;
import com.dianping.widget.LoadingErrorView;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;
import com.dianping.widget.view.NovaLinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomeFragment extends AgentFragment implements RequestHandler<MApiRequest, MApiResponse>, AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener {

    PullToRefreshListView pullToRefreshListView;
    HomeFragmentAdapter homeFragmentAdapter;
    /**
     * Next page to request. It is reset to 1 by refreshData; otherwise it is taken from the
     * server's StartPage, plus one after each page that is not the last.
     */
    int pageId = 1;
    /**
     * When true, the adapter drops its footer row, so no further page is requested until
     * refreshData clears it.
     */
    Boolean isEnd = false;
    Boolean isRedStar = false;
    int recordCount;
    /**
     * All pages loaded so far, in order. It is allocated once in onCreate and only ever cleared by
     * refreshData, never replaced.
     */
    ArrayList<DPObject> homefeedlist;
    /**
     * The request in flight. Both callbacks compare against it by identity, so a response to an
     * aborted or superseded request is ignored.
     */
    MApiRequest homefeedlistRequest;
    /**
     * Guards against starting a second request while one is pending. It is set before each
     * homefeedlistTask call and cleared when a response or failure arrives, or on refresh.
     */
    boolean isTaskRunning = false;
    /**
     * When non-null, the footer row changes from a loading row into an error row with a retry
     * action.
     */
    String errorMsg;
    /**
     * Set by a pull-to-refresh so that the first loading footer drawn afterwards is an empty View
     * instead of the loading view. getView clears it.
     */
    boolean isRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Allocated before any view exists because the adapter and both request callbacks read
        // this list directly.
        homefeedlist = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        pullToRefreshListView = (PullToRefreshListView) LayoutInflater.from(getContext()).inflate(R.layout.dpwed_fragment_home, container, false);
        // BOTH lets the list be pulled from either end, and each pull calls onRefresh.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        pullToRefreshListView.setVisibility(View.VISIBLE);
        pullToRefreshListView.resetHeader(1);
        pullToRefreshListView.setOnRefreshListener(this);
        // The adapter is created with the view and measures the screen width once, at
        // construction.
        homeFragmentAdapter = new HomeFragmentAdapter();
        pullToRefreshListView.setAdapter(homeFragmentAdapter);
        return pullToRefreshListView;
    }

    /**
     * A city switch discards the loaded pages through refreshData, so the next footer request is
     * built with the new cityId().
     */
    final CityConfig.SwitchListener cityListener = new CityConfig.SwitchListener() {
        @Override
        public void onCitySwitched(City from, City to) {
            refreshData();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here, after onCreateView has built the adapter, because refreshData calls
        // notifyDataSetChanged on it. It is removed in onDestroy so a destroyed fragment is not
        // refreshed.
        cityConfig().addListener(cityListener);

    }

    @Override
    public void onDestroy() {
        cityConfig().removeListener(cityListener);
        super.onDestroy();
    }


    /**
     * Builds and sends one page request, whose result arrives in onRequestFinish or
     * onRequestFailed. Both callers check isTaskRunning first, so a footer redraw does not send
     * the same page again while it is pending.
     */
    void homefeedlistTask(int pageid) {
        Uri.Builder uriBuilder = Uri.parse("http://m.api.dianping.com/dpwed/getwedcareselect.bin").buildUpon();
        int currentCity = cityId();
        // A city id of zero or below falls back to 1; for example, cityId() returning 0 requests
        // cityid=1.
        currentCity = currentCity > 0 ? currentCity : 1;
        isTaskRunning = true;
        uriBuilder.appendQueryParameter("page", pageid+"").appendQueryParameter("cityid", currentCity+"");
        // Cache is disabled, so every page, including a refreshed page 1, comes from the network.
        homefeedlistRequest = mapiGet(this, uriBuilder.toString(), CacheType.DISABLED);
        // The transformed request is the one stored and executed, so the identity checks in the
        // callbacks match this object rather than the one mapiGet returned.
        homefeedlistRequest = WedSettingUtils.transferRequest(homefeedlistRequest, getContext());
        mapiService().exec(homefeedlistRequest, this);
    }

    @Override
    public void onLocationChanged(LocationService locationService) {
        super.onLocationChanged(locationService);
    }

    /**
     * Supplies a single configuration that always shows, with an empty agent info map and a null
     * agent class map, so this fragment registers no cell agents.
     */
    @Override
    protected ArrayList<AgentListConfig> generaterDefaultConfigAgentList() {

        ArrayList<AgentListConfig> configs = new ArrayList<>();
        configs.add(new AgentListConfig() {
            @Override
            public boolean shouldShow() { return true; }

            @Override
            public Map<String, AgentInfo> getAgentInfoList() {
                HashMap<String, AgentInfo> agentCellMap = new HashMap<>();
                return agentCellMap;
            }

            @Override
            public Map<String, Class<? extends CellAgent>> getAgentList() {
                return null;
            }
        });
        return configs;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        // The identity check drops responses for requests that refreshData aborted or that were
        // replaced.
        if(req == homefeedlistRequest) {
            // Cleared first so a later refreshData does not try to abort a request that has
            // already finished.
            homefeedlistRequest = null;
            DPObject obj = (DPObject)resp.result();

            // The server's flags are taken as they are and then adjusted below: an empty or
            // missing List also marks the end.
            isEnd = obj.getBoolean("IsEnd");
            recordCount = obj.getInt("RecordCount");
            // pageId is reset to the page the server reports and advanced by one only when more
            // pages remain. For example, StartPage 2 with ten items and IsEnd false leaves pageId
            // at 3 for the footer's next request.
            pageId = obj.getInt("StartPage");
            DPObject[] weddingCareSelects = obj.getArray("List");
            if (weddingCareSelects != null) {
                if (weddingCareSelects.length == 0) {
                    isEnd = true;
                }
                if(!isEnd) {
                    pageId++;
                }
                // Items are appended without any check, so an entry the server sends twice shows
                // twice.
                for (DPObject dpobj : weddingCareSelects) {
                    homefeedlist.add(dpobj);
                }
                homeFragmentAdapter.notifyDataSetChanged();
            } else {
                isEnd = true;
                homeFragmentAdapter.notifyDataSetChanged();
            }
            // Cleared so the footer drawn on the next layout pass can start the following page.
            isTaskRunning = false;
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        // Same identity check as in onRequestFinish.
        if(req == homefeedlistRequest) {

            String errMsg = null;
            // Any exception while reading the server message is swallowed and treated the same as
            // having no message.
            try{
                errMsg = resp.message().content();
            }catch (Exception e){

            }

            // With a message, the footer becomes an error row offering retry. Without one, isEnd
            // is set, which removes the footer and stops paging until the next refresh.
            if (errMsg != null) {
                errorMsg = errMsg;
                homeFragmentAdapter.notifyDataSetChanged();
            } else {
                isEnd = true;
                homeFragmentAdapter.notifyDataSetChanged();
            }
            homeFragmentAdapter.notifyDataSetChanged();
            isTaskRunning = false;
        }
    }


    @Override
    public void onRefresh(PullToRefreshListView listView) {
        // The flag makes the loading footer that refreshData brings back render once as an empty
        // View.
        isRefresh = true;
        refreshData();
        // Completed at once rather than when the response arrives. The new page 1 is fetched by
        // the footer row after the adapter redraws.
        listView.onRefreshComplete();
    }

    /**
     * Returns the feed to its initial state: any pending request is aborted, the list is emptied,
     * paging restarts at page 1 and the error is cleared. The notify call redraws a single footer
     * row, and drawing that row starts the page 1 request, so nothing is sent from here directly.
     */
    void refreshData() {
        if (homefeedlistRequest != null) {
            mapiService().abort(homefeedlistRequest, this, true);
            homefeedlistRequest = null;
            isTaskRunning = false;
        }
        homefeedlist.clear();
        pageId = 1;
        isEnd = false;
        errorMsg = null;
        homeFragmentAdapter.notifyDataSetChanged();
    }

    /**
     * Renders homefeedlist followed, while isEnd is false, by one footer row that maps to the
     * inherited LOADING or ERROR marker. Data rows come in four kinds keyed by the feed's
     * FeedType. Every clickable view carries its target link under dpwed_home_item_tag, and
     * onClick opens it.
     */
    public class HomeFragmentAdapter extends BasicAdapter implements View.OnClickListener
    {
        /**
         * Must cover every value getItemViewType returns for data rows, which is 0 to 3.
         */
        final int FEEDS_TYPE_COUNT = 4;
        final int FEEDS_TYPE_SHOP = 0;
        final int FEEDS_TYPE_GUIDANCE = 1;
        final int FEEDS_TYPE_CASE = 2;
        final int FEEDS_TYPE_LINK = 3;
        int screenWidth;
        public HomeFragmentAdapter(){
            // Measured once; each row's image height is scaled from this width.
            screenWidth = ViewUtils.getScreenWidthPixels(getContext());

        }

        @Override
        public int getCount() {
            // One extra footer row is added while more pages may follow. For example, 10 items
            // with isEnd false gives 11 rows, the last one being LOADING or ERROR.
            return isEnd ? homefeedlist.size() : homefeedlist.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Positions past the data map to ERROR only while errorMsg is set, and to LOADING
            // otherwise.
            return position < homefeedlist.size() ? homefeedlist.get(position) : errorMsg == null ? LOADING : ERROR;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return FEEDS_TYPE_COUNT;
        }

        /**
         * Maps FeedType 1 to 4 onto the row kinds: 1 shop, 2 guidance, 3 case, 4 link. Footer rows
         * return -1, which AdapterView treats as a type whose views are not recycled.
         */
        @Override
        public int getItemViewType(int position) {
            // FeedType from the server starts at 1
            if (homefeedlist.size() != 0 && getItem(position) != null && getItem(position) instanceof DPObject) {
                return ((DPObject) getItem(position)).getObject("WeddingSelectFeed").getInt("FeedType") - 1;
            }
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = null;
            Object item = getItem(position);
            int type;
            if (item instanceof DPObject) {
                DPObject dpObject = (DPObject) item;
                type = getItemViewType(position);
                DPObject weddingFeed = dpObject.getObject("WeddingSelectFeed");
                ViewHolderOther viewHolderOther;
                ViewHolderCase viewHolderCase;
                int height,width;
                float ratio;
                int adHeight;
                switch (type) {
                    case FEEDS_TYPE_SHOP :
                    case FEEDS_TYPE_GUIDANCE :
                    case FEEDS_TYPE_LINK:
                        // A recycled view is reused only if its plain tag is a ViewHolderOther. A
                        // view left over from a case row carries a ViewHolderCase and is inflated
                        // afresh.
                        if (convertView == null)
                            convertView = initViewHolder(parent);
                        else if (convertView.getTag() == null
                                || ! (convertView.getTag() instanceof ViewHolderOther)) {
                            convertView = initViewHolder(parent);
                        }
                        viewHolderOther = (ViewHolderOther) convertView.getTag();
                        // The image keeps the picture's aspect ratio at the screen width minus
                        // 30dp. For example, a 1080px screen at density 3 gives 1080 - 90 = 990px.
                        // A 750x375 picture then has ratio 0.5, so the image and mask are 495px
                        // tall and the text block starts 198px (40%) down. If either dimension is
                        // 0, the layout params are left unchanged.
                        width = weddingFeed.getInt("PicWidth");
                        height = weddingFeed.getInt("PicHeight");
                        if (height != 0 && width != 0) {
                            ratio = height * 1.0f / width;
                            adHeight = (int) ((screenWidth - ViewUtils.dip2px(getContext(), 30)) * ratio);
                            viewHolderOther.dpNetworkImageView.getLayoutParams().height = adHeight;
                            viewHolderOther.maskView.getLayoutParams().height = adHeight;
                            FrameLayout.LayoutParams paramsContent = (FrameLayout.LayoutParams) viewHolderOther.content.getLayoutParams();
                            paramsContent.topMargin = (int) (adHeight * 0.4f);
                        }

                        // Title and subtitle are hidden first because the holder may come from
                        // another row. Each is shown again only when its text is non-empty.
                        viewHolderOther.dpNetworkImageView.setImage(weddingFeed.getString("PicUrl"));
                        viewHolderOther.viewSubTitle.setVisibility(View.GONE);
                        viewHolderOther.viewTitle.setVisibility(View.GONE);
                        // Shop rows show PicName and the shop-count text on the shop background,
                        // and link to PicLink.
                        if (type == FEEDS_TYPE_SHOP) {
                            if (!TextUtils.isEmpty(weddingFeed.getString("PicName"))) {
                                viewHolderOther.viewTitle.setText(weddingFeed.getString("PicName"));
                                viewHolderOther.viewTitle.setVisibility(View.VISIBLE);
                            }
                            if (!TextUtils.isEmpty(weddingFeed.getString("ShopCountString"))) {
                                viewHolderOther.viewSubTitle.setVisibility(View.VISIBLE);
                                viewHolderOther.viewSubTitle.setText(weddingFeed.getString("ShopCountString"));
                                viewHolderOther.viewSubTitle.setBackgroundResource(R.drawable.dpwed_home_item_shop_bg);
                            }
                            if(convertView instanceof NovaLinearLayout){
                                ((NovaLinearLayout)convertView).setGAString("item_shop");
                            }
                            convertView.setTag(R.id.dpwed_home_item_tag, weddingFeed.getString("PicLink"));

                        }else if(type == FEEDS_TYPE_GUIDANCE){
                            // Guidance rows show PicName and the Tag text on a fixed background
                            // color, and also link to PicLink.
                            if (!TextUtils.isEmpty(weddingFeed.getString("PicName"))) {
                                viewHolderOther.viewTitle.setText(weddingFeed.getString("PicName"));
                                viewHolderOther.viewTitle.setVisibility(View.VISIBLE);
                            }
                            if (!TextUtils.isEmpty(weddingFeed.getString("Tag"))) {
                                viewHolderOther.viewSubTitle.setVisibility(View.VISIBLE);
                                viewHolderOther.viewSubTitle.setText(weddingFeed.getString("Tag"));
                                viewHolderOther.viewSubTitle.setBackgroundColor(Color.parseColor("#CC000000"));
                            }
                            if(convertView instanceof NovaLinearLayout)
                                ((NovaLinearLayout)convertView).setGAString("item_article");
                            convertView.setTag(R.id.dpwed_home_item_tag, weddingFeed.getString("PicLink"));

                        }else if(type == FEEDS_TYPE_LINK){
                            // Link rows set no text and link to JumpUrl instead of PicLink.
                            convertView.setTag(R.id.dpwed_home_item_tag, weddingFeed.getString("JumpUrl"));
                            if(convertView instanceof NovaLinearLayout)
                                ((NovaLinearLayout)convertView).setGAString("item_url");
                        }
                        // Only the last data row shows its bottom placeholder. Every other row
                        // hides it, so a recycled view does not keep it.
                        if(position == homefeedlist.size()-1){
                            viewHolderOther.placeHolder.setVisibility(View.VISIBLE);
                        }else {
                            viewHolderOther.placeHolder.setVisibility(View.GONE);
                        }
                        // The whole row is the click target; onClick reads the link set on it
                        // above.
                        convertView.setOnClickListener(this);
                        view = convertView;
                        break;
                    case FEEDS_TYPE_CASE :
                        // Same reuse check as above, but requiring a ViewHolderCase.
                        if (convertView == null)
                            convertView = initViewHolderCase(parent);
                        else if (convertView.getTag() == null
                                || ! (convertView.getTag() instanceof ViewHolderCase)) {
                            convertView = initViewHolderCase(parent);
                        }
                        viewHolderCase = (ViewHolderCase) convertView.getTag();

                        // A case row has three fixed slots filled from CaseList in order. All
                        // three are hidden first, and entries beyond the third are not shown.
                        viewHolderCase.viewTitle.setText(weddingFeed.getString("PicName"));
                        DPObject[] caseList = weddingFeed.getArray("CaseList");
                        viewHolderCase.layoutCase1.setVisibility(View.GONE);
                        viewHolderCase.layoutCase2.setVisibility(View.GONE);
                        viewHolderCase.layoutCase3.setVisibility(View.GONE);
                        if(caseList!=null && caseList.length>0){
                            viewHolderCase.layoutCase1.setVisibility(View.VISIBLE);
                            viewHolderCase.caseTitle1.setText(caseList[0].getString("Title"));
                            viewHolderCase.imageView1.setImage(caseList[0].getString("PicUrl"));
                            // Each case image gets its own click listener and JumpUrl. Tapping an
                            // image opens that case, while tapping elsewhere on the row opens the
                            // row's PicLink.
                            viewHolderCase.imageView1.setOnClickListener(this);
                            viewHolderCase.imageView1.setGAString("item_singlecase");
                            viewHolderCase.imageView1.setTag(R.id.dpwed_home_item_tag, caseList[0].getString("JumpUrl"));
                            // A Price made only of digits is shown in the accent color at the 16
                            // size, with its two neighbouring labels visible. Any other text is
                            // shown grey at the larger description size, with the labels INVISIBLE
                            // so the layout keeps their space.
                            if(android.text.TextUtils.isDigitsOnly(caseList[0].getString("Price"))){
                                viewHolderCase.casePrices1.setVisibility(View.VISIBLE);
                                viewHolderCase.casePrice1.setTextColor(Color.parseColor("#FE9988"));
                                viewHolderCase.casePrice1.setText(caseList[0].getString("Price"));
                                viewHolderCase.casePrice1.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.text_size_16));
                                viewHolderCase.casePriceqi1.setVisibility(View.VISIBLE);
                            }else {
                                viewHolderCase.casePrices1.setVisibility(View.INVISIBLE);
                                viewHolderCase.casePrice1.setTextColor(Color.parseColor("#cccccc"));
                                viewHolderCase.casePrice1.setText(caseList[0].getString("Price"));
                                viewHolderCase.casePrice1.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.home_item_case_desc_larger_size));
                                viewHolderCase.casePriceqi1.setVisibility(View.INVISIBLE);
                            }

                            // The second and third slots repeat the first slot's binding for
                            // caseList[1] and caseList[2].
                            if(caseList.length>1){
                                viewHolderCase.layoutCase2.setVisibility(View.VISIBLE);
                                viewHolderCase.caseTitle2.setText(caseList[1].getString("Title"));
                                viewHolderCase.imageView2.setImage(caseList[1].getString("PicUrl"));
                                viewHolderCase.imageView2.setOnClickListener(this);
                                viewHolderCase.imageView2.setGAString("item_singlecase");
                                viewHolderCase.imageView2.setTag(R.id.dpwed_home_item_tag, caseList[1].getString("JumpUrl"));
                                if(android.text.TextUtils.isDigitsOnly(caseList[1].getString("Price"))){
                                    viewHolderCase.casePrices2.setVisibility(View.VISIBLE);
                                    viewHolderCase.casePrice2.setTextColor(Color.parseColor("#FE9988"));
                                    viewHolderCase.casePrice2.setText(caseList[1].getString("Price"));
                                    viewHolderCase.casePrice2.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.text_size_16));
                                    viewHolderCase.casePriceqi2.setVisibility(View.VISIBLE);
                                }else {
                                    viewHolderCase.casePrices2.setVisibility(View.INVISIBLE);
                                    viewHolderCase.casePrice2.setTextColor(Color.parseColor("#cccccc"));
                                    viewHolderCase.casePrice2.setText(caseList[1].getString("Price"));
                                    viewHolderCase.casePrice2.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.home_item_case_desc_larger_size));
                                    viewHolderCase.casePriceqi2.setVisibility(View.INVISIBLE);
                                }
                            }
                            if(caseList.length>2){
                                viewHolderCase.layoutCase3.setVisibility(View.VISIBLE);
                                viewHolderCase.caseTitle3.setText(caseList[2].getString("Title"));
                                viewHolderCase.imageView3.setImage(caseList[2].getString("PicUrl"));
                                viewHolderCase.imageView3.setOnClickListener(this);
                                viewHolderCase.imageView3.setGAString("item_singlecase");
                                viewHolderCase.imageView3.setTag(R.id.dpwed_home_item_tag, caseList[2].getString("JumpUrl"));
                                if(android.text.TextUtils.isDigitsOnly(caseList[2].getString("Price"))){
                                    viewHolderCase.casePrices3.setVisibility(View.VISIBLE);
                                    viewHolderCase.casePrice3.setTextColor(Color.parseColor("#FE9988"));
                                    viewHolderCase.casePrice3.setText(caseList[2].getString("Price"));
                                    viewHolderCase.casePrice3.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.text_size_16));
                                    viewHolderCase.casePriceqi3.setVisibility(View.VISIBLE);
                                }else {
                                    viewHolderCase.casePrices3.setVisibility(View.INVISIBLE);
                                    viewHolderCase.casePrice3.setTextColor(Color.parseColor("#cccccc"));
                                    viewHolderCase.casePrice3.setText(caseList[2].getString("Price"));
                                    viewHolderCase.casePrice3.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.home_item_case_desc_larger_size));
                                    viewHolderCase.casePriceqi3.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                        if(position == homefeedlist.size()-1){
                            viewHolderCase.placeHolder.setVisibility(View.VISIBLE);
                        }else {
                            viewHolderCase.placeHolder.setVisibility(View.GONE);
                        }
                        if(convertView instanceof NovaLinearLayout)
                            ((NovaLinearLayout)convertView).setGAString("item_case");
                        // Stored under a key, so the holder in the view's plain tag, which the
                        // reuse check reads, is left in place.
                        convertView.setTag(R.id.dpwed_home_item_tag, weddingFeed.getString("PicLink"));
                        convertView.setOnClickListener(this);
                        view = convertView;

                        break;
                    // FeedType values outside 1 to 4 land here and return the recycled view
                    // unchanged.
                    default:
                        view = convertView;
                        break;
                }
            } else if (item == LOADING) {
                // Drawing the footer is what fetches the next page. The guard stops repeated
                // redraws of the same footer from sending the page again.
                if(!isTaskRunning)
                {
                    isTaskRunning = true;
                    homefeedlistTask(pageId);
                }
                // After a pull-to-refresh, the first footer is a blank View instead of the loading
                // view. The flag is then cleared, so later footers show loading normally.
                if (isRefresh){
                    isRefresh = false;
                    view = new View(getContext());
                }else {
                    view = getLoadingView(parent, convertView);
                }
            } else if (item == ERROR && errorMsg != null) {
                // Retry starts the request for the same pageId and clears errorMsg, so the redraw
                // turns the footer back into LOADING. Because isTaskRunning is already set, that
                // LOADING row does not send a second request.
                view = getFailedView(errorMsg, new LoadingErrorView.LoadRetry() {
                    @Override
                    public void loadRetry(View v) {
                        if(!isTaskRunning)
                        {
                            isTaskRunning = true;
                            homefeedlistTask(pageId);
                        }
                        errorMsg = null;
                        notifyDataSetChanged();
                    }
                }, parent, convertView);
            } else
                view = convertView;

            return view;
        }

        @Override
        public void onClick(View view) {

            // Reads the link stored by getView under dpwed_home_item_tag. A null or empty link
            // makes the tap do nothing.
            String defaultLink = (String) view.getTag(R.id.dpwed_home_item_tag);
            if (!TextUtils.isEmpty(defaultLink)) {
                Intent intent;
                // web links are opened through the in-app web page
                if (defaultLink.startsWith("http://") || defaultLink.startsWith("https://")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://web").buildUpon().appendQueryParameter("url", defaultLink).build());
                } else {
                    // Any other link is handed to ACTION_VIEW as a URI unchanged.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(defaultLink));
                }
                startActivity(intent);
            }
        }

        /**
         * Inflates a shop, guidance or link row and stores its holder as the view's plain tag,
         * which getView checks before reusing a view.
         */
        NovaLinearLayout initViewHolder(ViewGroup parent) {
            NovaLinearLayout view = (NovaLinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.dpwed_home_item_other, parent, false);
            ViewHolderOther viewHolderOther = new ViewHolderOther();
            viewHolderOther.placeHolder = view.findViewById(R.id.dpwed_view_home_placeholder);
            viewHolderOther.dpNetworkImageView = (DPNetworkImageView) view.findViewById(R.id.imageView);
            viewHolderOther.viewTitle = (TextView) view.findViewById(R.id.textview_title);
            viewHolderOther.viewSubTitle = (TextView) view.findViewById(R.id.textview_subtitle);
            viewHolderOther.content = (NovaLinearLayout) view.findViewById(R.id.content);
            viewHolderOther.maskView = view.findViewById(R.id.maskview);
            view.setTag(viewHolderOther);
            return view;
        }

        /**
         * Same for a case row. The nine price text views are looked up by generic ids, three per
         * slot, in the order casePrices, casePrice, casePriceqi.
         */
        NovaLinearLayout initViewHolderCase(ViewGroup parent) {
            NovaLinearLayout view = (NovaLinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.dpwed_home_item_case, parent, false);
            ViewHolderCase viewHolderCase = new ViewHolderCase();
            viewHolderCase.viewTitle = (TextView) view.findViewById(R.id.title);
            viewHolderCase.layoutCase1 = (LinearLayout) view.findViewById(R.id.case1);
            viewHolderCase.imageView1 = (DPNetworkImageView) view.findViewById(R.id.imageView1);
            viewHolderCase.caseTitle1 = (TextView) view.findViewById(R.id.case_title1);
            viewHolderCase.casePrices1 = (TextView) view.findViewById(R.id.text);
            viewHolderCase.casePrice1 = (TextView) view.findViewById(R.id.text1);
            viewHolderCase.casePriceqi1 = (TextView) view.findViewById(R.id.text2);
            viewHolderCase.layoutCase2 = (LinearLayout) view.findViewById(R.id.case2);
            viewHolderCase.imageView2 = (DPNetworkImageView) view.findViewById(R.id.imageView2);
            viewHolderCase.caseTitle2 = (TextView) view.findViewById(R.id.case_title2);
            viewHolderCase.casePrices2 = (TextView) view.findViewById(R.id.text3);
            viewHolderCase.casePrice2 = (TextView) view.findViewById(R.id.text4);
            viewHolderCase.casePriceqi2 = (TextView) view.findViewById(R.id.text5);
            viewHolderCase.layoutCase3 = (LinearLayout) view.findViewById(R.id.case3);
            viewHolderCase.imageView3 = (DPNetworkImageView) view.findViewById(R.id.imageView3);
            viewHolderCase.caseTitle3 = (TextView) view.findViewById(R.id.case_title3);
            viewHolderCase.casePrices3 = (TextView) view.findViewById(R.id.text6);
            viewHolderCase.casePrice3 = (TextView) view.findViewById(R.id.text7);
            viewHolderCase.casePriceqi3 = (TextView) view.findViewById(R.id.text8);
            viewHolderCase.placeHolder = view.findViewById(R.id.dpwed_view_home_placeholder);
            view.setTag(viewHolderCase);
            return view;
        }

        /**
         * Views of a shop, guidance or link row, looked up once at inflation.
         */
        class ViewHolderOther {
            DPNetworkImageView dpNetworkImageView;
            TextView viewTitle;
            TextView viewSubTitle;
            NovaLinearLayout content;
            View maskView;
            View placeHolder;
        }
        /**
         * Views of a case row: a title plus three slots, each with a layout, an image, a title and
         * three price views.
         */
        class ViewHolderCase {
            LinearLayout layoutCase1;
            LinearLayout layoutCase2;
            LinearLayout layoutCase3;
            DPNetworkImageView imageView1;
            DPNetworkImageView imageView2;
            DPNetworkImageView imageView3;
            TextView viewTitle;
            TextView caseTitle1;
            TextView caseTitle2;
            TextView caseTitle3;
            TextView casePrices1;
            TextView casePrices2;
            TextView casePrices3;
            TextView casePrice1;
            TextView casePrice2;
            TextView casePrice3;
            TextView casePriceqi1;
            TextView casePriceqi2;
            TextView casePriceqi3;
            View placeHolder;
        }
    }
}
