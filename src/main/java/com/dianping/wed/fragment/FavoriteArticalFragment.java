/*
 * Shows the user's favourited wedding feed items as a paged list that can be refreshed by pulling
 * down, with data fetched from a mobile API endpoint. The adapter drives paging: while more pages
 * remain it adds one trailing status row, and rendering that row starts a request for pageId.
 * onRequestFinish appends the results, moves pageId on, updates isEnd and notifies the adapter,
 * which then adds or drops the status row. The fragment callbacks and the inner adapter share the
 * item list, pageId, isEnd, errorMsg and isTaskRunning. Pull-to-refresh and city switches reset
 * this state, and taps on rows open the link stored on the tapped view through an intent.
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
import com.dianping.base.widget.NovaFragment;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.imagemanager.DPNetworkImageView;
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

public class FavoriteArticalFragment extends NovaFragment implements RequestHandler<MApiRequest, MApiResponse>, AdapterView.OnItemClickListener {

    FavoriteArticalFragmentAdapter favoriteArticalFragmentAdapter;
    /**
     * When non-null, the trailing row shows the failure view with a retry button instead of the
     * loading view. refreshData and the retry action clear it.
     */
    String errorMsg;
    TextView emptyView;
    /**
     * The request currently in flight, or null. Both callbacks compare against it by identity, so
     * responses to aborted or replaced requests are ignored.
     */
    MApiRequest favoriteArticalListRequest;
    PullToRefreshListView pullToRefreshListView;
    /**
     * Items from every page received so far, appended in arrival order. It is created in
     * onCreateView before the adapter, which reads it in getCount.
     */
    ArrayList<DPObject> favoriteArticalList;
    /**
     * When true, getCount leaves out the trailing status row, so nothing triggers another page
     * request.
     */
    Boolean isEnd = false;
    int recordCount = 0;
    /**
     * The page to request next. It starts at 1, and after each response it is taken from
     * NextStartIndex and advanced by one unless the list has ended.
     */
    int pageId = 1;
    /**
     * Guards against duplicate requests. getView may render the loading row many times, but only
     * starts a request when this is false.
     */
    boolean isTaskRunning = false;
    /**
     * Set by pull-to-refresh so that the next loading row is drawn once as an empty View instead
     * of the loading view; getView clears it.
     */
    boolean isRefresh = false;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dpwed_fragment_collection_artical, container, false);
        pullToRefreshListView = (PullToRefreshListView) contentView.findViewById(R.id.listview);
        emptyView = (TextView) contentView.findViewById(R.id.empty_textview);
        // Only pulling from the top triggers a refresh. Further pages load through the trailing
        // status row, not a pull from the bottom.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        favoriteArticalList = new ArrayList<>();
        favoriteArticalFragmentAdapter = new FavoriteArticalFragmentAdapter();
        // With an empty list and isEnd false, getCount returns 1, so the first layout draws the
        // LOADING row and getView requests page 1. No explicit first fetch is needed.
        pullToRefreshListView.setAdapter(favoriteArticalFragmentAdapter);

        pullToRefreshListView.setOnRefreshListener(new FavoriteArticalRefreshListener());
        return contentView;
    }

    /**
     * On a city switch it clears the items and requests page 1 directly. Unlike refreshData, it
     * leaves isEnd, errorMsg, isTaskRunning and any in-flight request as they are.
     */
    final CityConfig.SwitchListener cityListener = new CityConfig.SwitchListener() {
        @Override
        public void onCitySwitched(City from, City to) {
            if (favoriteArticalList != null) {
                favoriteArticalList.clear();
            }
            pageId = 1;
            favoriteArticalListTask(pageId);
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and removed in onDestroy, so the listener lives exactly as long as the
        // fragment's activity-bound lifecycle.
        cityConfig().addListener(cityListener);
    }

    @Override
    public void onDestroy() {
        cityConfig().removeListener(cityListener);
        super.onDestroy();
    }

    //刷新
    class FavoriteArticalRefreshListener implements PullToRefreshListView.OnRefreshListener {
        @Override
        public void onRefresh(PullToRefreshListView pullToRefreshListView) {
            // Set before refreshData so that the loading row produced by its notifyDataSetChanged
            // is drawn blank.
            isRefresh = true;
            refreshData();
            // The header is dismissed at once. The actual request starts later, from getView, when
            // the loading row is laid out.
            pullToRefreshListView.onRefreshComplete();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    }

    @Override
    public void onRequestFinish(MApiRequest mApiRequest, MApiResponse mApiResponse) {
        // Only the latest request is handled. A response to a request that refreshData has aborted
        // no longer matches the field.
        if (mApiRequest == favoriteArticalListRequest) {
            favoriteArticalListRequest = null;
            // The response is read as a DPObject carrying IsEnd, RecordCount, List and
            // NextStartIndex.
            DPObject obj = (DPObject) mApiResponse.result();
            isEnd = obj.getBoolean("IsEnd");
            recordCount = obj.getInt("RecordCount");
            DPObject[] weddingFavoritelists = obj.getArray("List");
            // An empty or missing page forces the end state. If it was the first page, the list is
            // swapped for the empty-text view.
            if (weddingFavoritelists == null || weddingFavoritelists.length == 0) {
                isEnd = true;
                // pageId still holds the page that was requested here, because it is only updated
                // further down. A value of 1 therefore means the very first page came back empty.
                if (pageId == 1) {
                    pullToRefreshListView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                pullToRefreshListView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
            // Example: NextStartIndex 20 with IsEnd false gives pageId 21. If IsEnd is true it
            // stays 20, but isEnd hides the status row, so that value is never requested.
            pageId = obj.getInt("NextStartIndex");
            if (!isEnd) {
                pageId++;
            }
            if (weddingFavoritelists != null) {
                for (DPObject item : weddingFavoritelists) {
                    favoriteArticalList.add(item);
                }
            }
            // Notifying after appending lets getCount see the new size. If not at the end, the
            // status row reappears below the new items and fetches the next page once it is
            // scrolled into view.
            favoriteArticalFragmentAdapter.notifyDataSetChanged();
            isTaskRunning = false;
        }
    }

    @Override
    public void onRequestFailed(MApiRequest mApiRequest, MApiResponse mApiResponse) {
        if (mApiRequest == favoriteArticalListRequest) {
            favoriteArticalListRequest = null;
            String errMsg = null;
            // Reading the message may throw if the response has no message. The exception is
            // swallowed and errMsg stays null.
            try {
                errMsg = mApiResponse.message().content();
            } catch (Exception e) {
            }
            // With a message, errorMsg makes getItem return ERROR and a retry row is shown.
            // Without one, isEnd is set, so the status row disappears and paging stops without
            // notice.
            if (errMsg != null) {
                errorMsg = errMsg;
                favoriteArticalFragmentAdapter.notifyDataSetChanged();
            } else {
                isEnd = true;
                favoriteArticalFragmentAdapter.notifyDataSetChanged();
            }
            favoriteArticalFragmentAdapter.notifyDataSetChanged();
            isTaskRunning = false;
        }
    }

    /**
     * Builds a GET request with page and cityid parameters and caching disabled, so every page is
     * fetched from the server. The parameter shadows the pageId field.
     */
    private void favoriteArticalListTask(int pageId) {
        Uri.Builder uriBuilder = Uri.parse("http://m.api.example/dpwed/getwedfavorite.bin").buildUpon();
        int cityId = cityId();
        // A non-positive city id falls back to 1.
        if (cityId <= 0) {
            cityId = 1;
        }
        uriBuilder.appendQueryParameter("page", pageId + "").appendQueryParameter("cityid", cityId + "");
        favoriteArticalListRequest = BasicMApiRequest.mapiGet(uriBuilder.build().toString(), CacheType.DISABLED);
        // The transformed request is stored in the field before exec. The callbacks match on this
        // exact object, so storing the original request instead would make every response be
        // ignored.
        favoriteArticalListRequest = WedSettingUtils.transferRequest(favoriteArticalListRequest, getContext());
        mapiService().exec(favoriteArticalListRequest, this);
    }

    //刷新恢复初始值
    void refreshData() {
        if (favoriteArticalListRequest != null) {
            mapiService().abort(favoriteArticalListRequest, this, true);
            favoriteArticalListRequest = null;
            isTaskRunning = false;
        }
        favoriteArticalList.clear();
        pageId = 1;
        isEnd = false;
        errorMsg = null;
        favoriteArticalFragmentAdapter.notifyDataSetChanged();
    }

    /**
     * Adapts favoriteArticalList plus an optional trailing status row. Feed items are drawn in one
     * of two layouts chosen by FeedType, and each row is wired to open its link through onClick.
     */
    class FavoriteArticalFragmentAdapter extends BasicAdapter implements View.OnClickListener {
        /**
         * The type constants equal the server's FeedType minus one, so FeedType 1 to 4 maps to 0
         * to 3.
         */
        final int FEEDS_TYPE_COUNT = 4;  // 首页现有类型
        final int FEEDS_TYPE_SHOP = 0;  //单个商户
        final int FEEDS_TYPE_GUIDANCE = 1;  //攻略列表
        final int FEEDS_TYPE_CASE = 2;  //案例列表
        final int FEEDS_TYPE_LINK = 3;  //链接
        /**
         * Measured once at construction and used to scale each image to the screen width minus a
         * 30dp margin.
         */
        int screenWidth;

        public FavoriteArticalFragmentAdapter() {
            screenWidth = ViewUtils.getScreenWidthPixels(getContext());
        }

        @Override
        public int getCount() {
            // Example: 10 items with isEnd false gives 11 rows, and row 10 is the LOADING or ERROR
            // status row.
            return isEnd ? favoriteArticalList.size() : favoriteArticalList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Positions past the items return the adapter's LOADING sentinel, or ERROR once
            // errorMsg is set.
            return position < favoriteArticalList.size() ? favoriteArticalList.get(position) : errorMsg == null ? LOADING : ERROR;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return FEEDS_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // The status row and non-DPObject items get -1, which ListView treats as a type it
            // ignores and never recycles. Feed items get FeedType minus one.
            return favoriteArticalList.size() == 0 || getItem(position) == null || !(getItem(position) instanceof DPObject) ? -1
                    : ((DPObject) getItem(position)).getInt("FeedType") - 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            if (item instanceof DPObject) {
                int type = getItemViewType(position);
                DPObject weddingFeed = (DPObject) item;
                ViewHolderOther viewHolderOther;
                switch (type) {
                    case FEEDS_TYPE_SHOP:
                    case FEEDS_TYPE_GUIDANCE:
                    case FEEDS_TYPE_LINK:
                        // A recycled view may lack this holder, for example one inflated for the
                        // case layout, so a fresh view is inflated whenever the tag is not a
                        // ViewHolderOther.
                        if (convertView == null) {
                            convertView = initViewHolder(parent);
                        } else {
                            if (convertView.getTag() == null || !(convertView.getTag() instanceof ViewHolderOther)) {
                                convertView = initViewHolder(parent);
                            }
                        }
                        viewHolderOther = (ViewHolderOther) convertView.getTag();
                        // Example: PicWidth 750, PicHeight 400 and a 1080px screen with 30dp equal
                        // to 90px give (1080-90)*0.5333 = 528px. The content block then starts
                        // 211px down. A zero dimension skips the resize, so the row keeps whatever
                        // heights it already had.
                        int picWidth = weddingFeed.getInt("PicWidth");
                        int picHeight = weddingFeed.getInt("PicHeight");
                        if (picHeight != 0 && picWidth != 0) {
                            float ratio = picHeight * 1.0f / picWidth;
                            int imageHeight = (int) ((screenWidth - ViewUtils.dip2px(getContext(), 30)) * ratio);
                            viewHolderOther.dpNetworkImageView.getLayoutParams().height = imageHeight;
                            viewHolderOther.maskView.getLayoutParams().height = imageHeight;
                            FrameLayout.LayoutParams paramsContent = (FrameLayout.LayoutParams) viewHolderOther.content.getLayoutParams();
                            paramsContent.topMargin = (int) (imageHeight * 0.4f);
                        }

                        viewHolderOther.dpNetworkImageView.setImage(weddingFeed.getString("PicUrl"));
                        // Both labels are hidden first because a recycled view may still show the
                        // previous item's text. Each label is then shown only if this item has a
                        // value for it.
                        viewHolderOther.viewSubTitle.setVisibility(View.GONE);
                        viewHolderOther.viewTitle.setVisibility(View.GONE);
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
                            // The link is stored under a keyed tag, apart from the holder in the
                            // plain tag, and onClick reads it back. Shop and guidance rows use
                            // PicLink; link rows use JumpUrl and show only the image.
                            convertView.setTag(R.id.dpwed_home_item_tag, weddingFeed.getString("PicLink"));
                        } else if (type == FEEDS_TYPE_GUIDANCE) {
                            if (!TextUtils.isEmpty(weddingFeed.getString("PicName"))) {
                                viewHolderOther.viewTitle.setText(weddingFeed.getString("PicName"));
                                viewHolderOther.viewTitle.setVisibility(View.VISIBLE);
                            }
                            if (!TextUtils.isEmpty(weddingFeed.getString("Tag"))) {
                                viewHolderOther.viewSubTitle.setVisibility(View.VISIBLE);
                                viewHolderOther.viewSubTitle.setText(weddingFeed.getString("Tag"));
                                viewHolderOther.viewSubTitle.setBackgroundColor(Color.parseColor("#CC000000"));
                            }
                            convertView.setTag(R.id.dpwed_home_item_tag, weddingFeed.getString("PicLink"));
                        } else if (type == FEEDS_TYPE_LINK) {
                            convertView.setTag(R.id.dpwed_home_item_tag, weddingFeed.getString("JumpUrl"));
                        }
                        convertView.setOnClickListener(this);
                        break;
                    case FEEDS_TYPE_CASE:
                        if (convertView == null) {
                            convertView = initViewHolderCase(parent);
                        } else {
                            if (convertView.getTag() == null || !(convertView.getTag() instanceof ViewHolderCase)) {
                                convertView = initViewHolderCase(parent);
                            }
                        }
                        ViewHolderCase viewHolderCase = (ViewHolderCase) convertView.getTag();
                        viewHolderCase.viewTitle.setText(weddingFeed.getString("PicName"));
                        DPObject[] caseList = weddingFeed.getArray("CaseList");
                        // All three case slots are hidden first, then filled from the first up to
                        // three entries of CaseList. Further entries are not shown.
                        viewHolderCase.layoutCase1.setVisibility(View.GONE);
                        viewHolderCase.layoutCase2.setVisibility(View.GONE);
                        viewHolderCase.layoutCase3.setVisibility(View.GONE);
                        if (caseList != null && caseList.length > 0) {
                            viewHolderCase.layoutCase1.setVisibility(View.VISIBLE);
                            viewHolderCase.caseTitle1.setText(caseList[0].getString("Title"));
                            viewHolderCase.imageView1.setImage(caseList[0].getString("PicUrl"));
                            viewHolderCase.imageView1.setOnClickListener(this);
                            viewHolderCase.imageView1.setGAString("item_singlecase");
                            // Each case image has its own JumpUrl and click listener, so tapping a
                            // case opens that case. Tapping elsewhere in the row opens the feed's
                            // PicLink, set below.
                            viewHolderCase.imageView1.setTag(R.id.dpwed_home_item_tag, caseList[0].getString("JumpUrl"));
                            // An all-digit price is shown in the accent colour at size 16, with
                            // its two neighbouring labels visible. Any other text is shown grey at
                            // a larger size, with the labels INVISIBLE so the layout keeps their
                            // space.
                            if (android.text.TextUtils.isDigitsOnly(caseList[0].getString("Price"))) {
                                viewHolderCase.casePrices1.setVisibility(View.VISIBLE);
                                viewHolderCase.casePrice1.setTextColor(Color.parseColor("#FE9988"));
                                viewHolderCase.casePrice1.setText(caseList[0].getString("Price"));
                                viewHolderCase.casePrice1.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.text_size_16));
                                viewHolderCase.casePriceqi1.setVisibility(View.VISIBLE);
                            } else {
                                viewHolderCase.casePrices1.setVisibility(View.INVISIBLE);
                                viewHolderCase.casePrice1.setTextColor(Color.parseColor("#cccccc"));
                                viewHolderCase.casePrice1.setText(caseList[0].getString("Price"));
                                viewHolderCase.casePrice1.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.home_item_case_desc_larger_size));
                                viewHolderCase.casePriceqi1.setVisibility(View.INVISIBLE);
                            }
                            if (caseList.length > 1) {
                                viewHolderCase.layoutCase2.setVisibility(View.VISIBLE);
                                viewHolderCase.caseTitle2.setText(caseList[1].getString("Title"));
                                viewHolderCase.imageView2.setImage(caseList[1].getString("PicUrl"));
                                viewHolderCase.imageView2.setOnClickListener(this);
                                viewHolderCase.imageView2.setGAString("item_singlecase");
                                viewHolderCase.imageView2.setTag(R.id.dpwed_home_item_tag, caseList[1].getString("JumpUrl"));
                                if (android.text.TextUtils.isDigitsOnly(caseList[1].getString("Price"))) {
                                    viewHolderCase.casePrices2.setVisibility(View.VISIBLE);
                                    viewHolderCase.casePrice2.setTextColor(Color.parseColor("#FE9988"));
                                    viewHolderCase.casePrice2.setText(caseList[1].getString("Price"));
                                    viewHolderCase.casePrice2.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.text_size_16));
                                    viewHolderCase.casePriceqi2.setVisibility(View.VISIBLE);
                                } else {
                                    viewHolderCase.casePrices2.setVisibility(View.INVISIBLE);
                                    viewHolderCase.casePrice2.setTextColor(Color.parseColor("#cccccc"));
                                    viewHolderCase.casePrice2.setText(caseList[1].getString("Price"));
                                    viewHolderCase.casePrice2.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.home_item_case_desc_larger_size));
                                    viewHolderCase.casePriceqi2.setVisibility(View.INVISIBLE);
                                }
                            }
                            if (caseList.length > 2) {
                                viewHolderCase.layoutCase3.setVisibility(View.VISIBLE);
                                viewHolderCase.caseTitle3.setText(caseList[2].getString("Title"));
                                viewHolderCase.imageView3.setImage(caseList[2].getString("PicUrl"));
                                viewHolderCase.imageView3.setOnClickListener(this);
                                viewHolderCase.imageView3.setGAString("item_singlecase");
                                viewHolderCase.imageView3.setTag(R.id.dpwed_home_item_tag, caseList[2].getString("JumpUrl"));
                                if (android.text.TextUtils.isDigitsOnly(caseList[2].getString("Price"))) {
                                    viewHolderCase.casePrices3.setVisibility(View.VISIBLE);
                                    viewHolderCase.casePrice3.setTextColor(Color.parseColor("#FE9988"));
                                    viewHolderCase.casePrice3.setText(caseList[2].getString("Price"));
                                    viewHolderCase.casePrice3.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.text_size_16));
                                    viewHolderCase.casePriceqi3.setVisibility(View.VISIBLE);
                                } else {
                                    viewHolderCase.casePrices3.setVisibility(View.INVISIBLE);
                                    viewHolderCase.casePrice3.setTextColor(Color.parseColor("#cccccc"));
                                    viewHolderCase.casePrice3.setText(caseList[2].getString("Price"));
                                    viewHolderCase.casePrice3.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.home_item_case_desc_larger_size));
                                    viewHolderCase.casePriceqi3.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                        convertView.setTag(R.id.dpwed_home_item_tag, weddingFeed.getString("PicLink"));
                        convertView.setOnClickListener(this);
                        break;
                    default:
                        break;
                }
            } else if (item == LOADING) {
                if (!isTaskRunning) {
                    isTaskRunning = true;
                    favoriteArticalListTask(pageId);
                }
                // Consumed once after a pull-to-refresh, so that pass draws an empty View instead
                // of the loading view.
                if (isRefresh) {
                    isRefresh = false;
                    convertView = new View(getContext());
                } else {
                    convertView = getLoadingView(parent, convertView);
                }
            } else if (item == ERROR && errorMsg != null) {
                // Retry requests the same pageId again. It clears errorMsg and notifies, so the
                // status row goes back to LOADING.
                convertView = getFailedView(errorMsg, new LoadingErrorView.LoadRetry() {
                    @Override
                    public void loadRetry(View view) {
                        if (!isTaskRunning) {
                            isTaskRunning = true;
                            favoriteArticalListTask(pageId);
                        }
                        errorMsg = null;
                        notifyDataSetChanged();
                    }
                }, parent, convertView);
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            //跳转链接有http
            String defaultLink = (String) v.getTag(R.id.dpwed_home_item_tag);
            if (!TextUtils.isEmpty(defaultLink)) {
                // http and https links are URL-encoded and wrapped in the app's dpwed web scheme.
                // Any other link is passed straight to ACTION_VIEW as an app URI.
                if (defaultLink.startsWith("http://") || defaultLink.startsWith("https://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("dpwed://web?url=" + Uri.encode(defaultLink)));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(defaultLink));
                    startActivity(intent);
                }
            }
        }

        NovaLinearLayout initViewHolder(ViewGroup parent) {
            // Inflates the single-image layout and caches its child lookups in a holder set as the
            // view's plain tag. getView checks this tag before reusing a view.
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

        NovaLinearLayout initViewHolderCase(ViewGroup parent) {
            // Inflates the three-case layout and caches its views in a ViewHolderCase. Each slot
            // has an image, a title and three price text views that getView toggles together.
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
         * Cached children of the single-image layout used by the shop, guidance and link types.
         */
        class ViewHolderOther {
            DPNetworkImageView dpNetworkImageView;
            TextView viewTitle;
            TextView viewSubTitle;
            View placeHolder;
            NovaLinearLayout content;
            View maskView;
        }

        /**
         * Cached children of the three-case layout. The fields numbered 1 to 3 belong to the case
         * slots of the same number.
         */
        class ViewHolderCase {
            TextView viewTitle;
            DPNetworkImageView imageView1;
            TextView caseTitle1;
            TextView casePrices1;
            TextView casePriceqi1;
            TextView casePrice1;
            DPNetworkImageView imageView2;
            TextView caseTitle2;
            TextView casePrices2;
            TextView casePriceqi2;
            TextView casePrice2;
            DPNetworkImageView imageView3;
            TextView caseTitle3;
            TextView casePrices3;
            TextView casePriceqi3;
            TextView casePrice3;
            LinearLayout layoutCase1;
            LinearLayout layoutCase2;
            LinearLayout layoutCase3;
            View placeHolder;
        }
    }
}
